/*
 * Byte link to the terminal. Call open before asking for streams or setting a read timeout, and
 * close when done. EftPosCommSerial implements it over a serial port.
 */
package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public interface EftPosComm {

    void open() throws EftPosCommException;

    void close();

    InputStream getInputStream() throws EftPosCommException;

    OutputStream getOutputStream() throws EftPosCommException;

    void setReadTimeout(TimeUnit unit, long timeout) throws EftPosCommException;
}
