/*
 * Driver contract for one terminal. EftPosLib calls createTransaction, fills the fields through
 * getCurrentTransaction, calls startTransaction, then reads status and fields with
 * getTransactionResponse, and uses stopTransaction to abort. Timeout, debug flag and named string
 * parameters are settings.
 */
package hr.taltalix.eftpos;

import hr.taltalix.eftpos.comm.EftPosComm;

import java.util.concurrent.TimeUnit;

public interface EftPos {

    Transaction createTransaction(int transactionType) throws EftPosInvalidDataException, EftPosThreadException;

    Transaction getCurrentTransaction();

    void startTransaction() throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException;

    void stopTransaction() throws EftPosThreadException;

    Response getTransactionResponse();

    void setComm(EftPosComm comm) throws EftPosThreadException;

    void setPosTimeOut(TimeUnit unit, long timeout) throws EftPosThreadException;

    void setDebug(boolean state);

    boolean getDebug();

    String getParameter(String name);

    void setParameter(String name, String value);
}
