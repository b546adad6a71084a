/*
 * Serijski port na jSerialComm. read() ulaznog toka vraća -1 kad istekne vrijeme čitanja bez
 * primljenog bajta.
 */
package hr.taltalix.eftpos.comm;

import hr.taltalix.eftpos.EftPosCommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import com.fazecast.jSerialComm.SerialPort;

public class EftPosCommSerial implements EftPosComm {

    private final String portName;
    private final int baudRate;
    /**
     * Index of the letter in "NOE", so N, O and E give 0, 1 and 2, the values of jSerialComm's no,
     * odd and even parity constants. Any other letter gives -1 and is rejected in the constructor.
     */
    private final int parity;
    private final int dataBits;
    private final int stopBits;
    /**
     * Null while the link is closed; getPort() turns that into an EftPosCommException.
     */
    private SerialPort port=null;

    /**
     * @param portName naziv porta (COM3, /dev/ttyS0)
     * @param parity N, E ili O
     * @param stopBits 1 ili 2
     */
    public EftPosCommSerial(String portName, int baudRate, char parity, int dataBits, int stopBits) {
        this.portName=portName;
        this.baudRate=baudRate;
        this.parity="NOE".indexOf(Character.toUpperCase(parity));
        if(this.parity<0)
            throw new IllegalArgumentException("Neispravan paritet "+parity);
        this.dataBits=dataBits;
        // Any stop-bit count other than 2, such as 1 or 3, gives one stop bit.
        this.stopBits=(2==stopBits) ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
    }

    /**
     * A missing port or a refused open leaves port null. Later stream calls then report the port
     * as not open instead of using a half-configured port.
     */
    public synchronized void open() throws EftPosCommException {
        try {
            port=SerialPort.getCommPort(portName);
            port.setComPortParameters(baudRate,dataBits,stopBits,parity);
            if(port.openPort())
                return;
        }
        catch(RuntimeException ex) {
            // port ne postoji
        }
        port=null;
        throw new EftPosCommException("Nije moguće otvoriti port "+portName);
    }

    /**
     * Closing a link that is already closed does nothing.
     */
    public synchronized void close() {
        if(null!=port)
            port.closePort();
        port=null;
    }

    private synchronized SerialPort getPort() throws EftPosCommException {
        if(null==port)
            throw new EftPosCommException("Port "+portName+" nije otvoren");
        return port;
    }

    public InputStream getInputStream() throws EftPosCommException {
        // Streams belong to the currently open port, so they must be fetched after open.
        return getPort().getInputStreamWithSuppressedTimeoutExceptions();
    }

    public OutputStream getOutputStream() throws EftPosCommException {
        return getPort().getOutputStream();
    }

    public void setReadTimeout(TimeUnit unit, long timeout) throws EftPosCommException {
        // Semi-blocking read: a read waits up to the timeout for at least one byte, e.g. SECONDS
        // with 5 gives 5000 ms. The write timeout is 0.
        getPort().setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING,(int)unit.toMillis(timeout),0);
    }

    @Override
    public String toString() {
        return portName;
    }
}
