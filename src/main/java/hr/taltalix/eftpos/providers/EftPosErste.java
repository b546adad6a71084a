/*
 * Runs one card-terminal transaction at a time over an EftPosComm port. createTransaction resets
 * the shared TransactionErste and ResponseErste and advances a sequence number. startTransaction
 * validates the fields, opens the port and starts a background TransactionThread, and callers poll
 * getTransactionResponse for the outcome. The thread sends the framed request until it gets ACK,
 * then reads STX…ETX+LCR replies, checks their XOR checksum, answers ACK or NACK and parses
 * replies until a final one arrives. A non-null thread field marks the device as busy, and the
 * last confirmed transaction ID is remembered so that a reversal (type 9) without its own ID can
 * target it.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.comm.EftPosComm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class EftPosErste implements EftPos {
    /**
     * The logger is named after the EftPos interface rather than this class, so these messages go
     * to the same logger as anything else logging under that name.
     */
    private Logger logger=Logger.getLogger(EftPos.class.getName());

    // control codes
    public final static int ACK  = 0x06;
    public final static int NACK = 0x15;
    public final static int STX  = 0x02;
    public final static int ETX  = 0x03;
    public final static int SYN  = 0x05;
    public final static int FS   = 0x1C;
    /**
     * When true and the transaction type is 1, run() skips all port I/O and parses
     * transaction.createDebugResponse() after a 5 second pause.
     */
    private boolean debug=false;

    /**
     * Held in seconds. getPosResponse multiplies it by 1000 to build a millisecond deadline.
     */
    protected Long posTimeOut;
    protected EftPosComm commPort;
    /**
     * One transaction and one response object are reused across all transactions. Each new
     * transaction resets them instead of replacing them.
     */
    protected TransactionErste transaction = null;
    protected ResponseErste response = null;
    /**
     * A non-null value means a transaction is running. The create, start, setComm and
     * setPosTimeOut methods refuse to act while it is set, and every exit path of the thread sets
     * it back to null.
     */
    private volatile Thread thread=null;

    /**
     * Set after a confirmed non-reversal transaction and cleared after a confirmed reversal.
     * startTransaction uses it to fill in the ID of a reversal that has none.
     */
    private String lastTransactionID=null;
    private Integer seqNumber=0;
    /**
     * Keys are stored upper-cased, so "port" and "PORT" address the same entry.
     */
    private Map<String, String> parameters=new HashMap<String, String>();

    /**
     * Osnovni konstruktor za Erste EFT POS
     * @param   commPort  instanca Com porta
     */
    public EftPosErste(EftPosComm commPort) {
        // setComm only refuses while a thread is running, which cannot be the case in a new
        // instance, so the port field is normally set here.
        try {
            setComm(commPort);
        }
        catch (EftPosThreadException ethr) {
            commPort=null;
        }
    }

    /**
     * Kreira novu transakciju i inicijalizira je
     * @param transactionType Tip transakcije (9-storno)
     */
    public Transaction createTransaction(int transactionType)
            throws EftPosInvalidDataException, EftPosThreadException {
        // Refusing while busy keeps the shared transaction and response from being reset under the
        // running thread.
        if(null!=thread) {
            logger.warning("EFT POS ERSTE: Nije uspjelo kreiranje transakcije - EftPos je zauzet");
            throw new EftPosThreadException("EftPos je zauzet...");
        }

        // The existing object is reused with only its type changed, so a reference obtained
        // earlier from getCurrentTransaction sees the new state.
        if(null==transaction)
            transaction=new TransactionErste(transactionType);
        else
            transaction.setTransactionType(transactionType);
        // The sequence stays in 0..9999. The first call gives 1, and a call made at 9999 goes to
        // 10000, which exceeds the limit and wraps to 0.
        this.seqNumber+=1;
        if(this.seqNumber>9999)
            this.seqNumber=0;
        transaction.setEftPos(this);
        transaction.clear();
        // A null request ID means nothing is in flight. startTransaction assigns a fresh UUID and
        // the thread clears it again when it finishes.
        transaction.setRequestID(null);
        getResponse().setRequestID(null);
        // Return code 99 is what a caller sees after creation until startTransaction changes it to
        // 5.
        getResponse().setReturnCode(99);
        getResponse().clear();
        return transaction;
    }

    /**
     * Dohvaća trenutačno aktivnu transakciju
     * @return TransactionErste Transaction instance ili null
     */
    public Transaction getCurrentTransaction() {
        // Returns null until createTransaction has been called once.
        return getTransaction();
    }

    /**
     * Dohvaća trenutačno aktivnu transakciju
     * @return TransactionErste Transaction instance ili null
     */
    private TransactionErste getTransaction() {
        if(null==transaction)
            return null;
        synchronized(transaction) {
            return transaction;
        }
    }

    /**
    * Pokreće transakciju
    * @throws EftPosThreadException Exception1
    * @throws EftPosCommException Exception2
    * @throws EftPosInvalidDataException Exception3
    */
    public void startTransaction()
            throws EftPosThreadException, EftPosCommException, EftPosInvalidDataException {

        if(null!=thread) {
            logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - EftPos je zauzet");
            throw new EftPosThreadException("EftPos je zauzet...");
        }

        // storno
        if(transaction.getTransactionType()==9) {
            // For a reversal without its own ID, the last confirmed transaction ID is used. If
            // none is remembered, the call fails before the port is opened. createTransaction must
            // have been called first, because transaction is dereferenced here.
            if(null==transaction.getTransactionID()) {
                if(null==getLastTransactionID()) {
                    logger.warning("EFT POS ERSTE: Transakciju "+transaction.getTransactionID()
                            +" nije moguće poništiti, nema podataka o zadnjoj transakciji");
                    throw new EftPosInvalidDataException("Transakciju "+transaction.getTransactionID()
                            +" nije moguće poništiti ");
                }
                transaction.setTransactionID(getLastTransactionID());
            }
            else {
                // When a reversal names its own ID, the remembered ID is dropped. A later reversal
                // without an ID then fails instead of targeting that transaction.
                setLastTransactionID(null);
            }
        }

        // Fields are checked before the port is opened, so invalid data throws without any port
        // activity.
        transaction.checkFields();
        if(null==posTimeOut)
            throw new EftPosInvalidDataException("Nije definiran POS time out");

        try {
            // The port opened here is closed by the thread on each of its exit paths, not by this
            // method.
            commPort.open();
        }
        catch(EftPosCommException posex) {
            logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - "+posex.getMessage());
            throw posex;
        }

        try {
            getResponse().clear();
            // Return code 5 stays in place while the thread runs. The thread later replaces it
            // with 0 or 1, or getPosResponse sets 4 on a timeout.
            getResponse().setReturnCode(5);
            // thread is assigned before start(), so a second call is rejected at once. The request
            // ID is also set before start(), so the thread's log line and response already carry
            // it.
            thread=new TransactionThread();
            getTransaction().setRequestID(UUID.randomUUID());
            getResponse().setRequestID(getTransaction().getRequestID());
            thread.start();
        }
        catch (Exception thx) {
            // If the thread cannot be started, both request IDs are cleared and the failure is
            // rethrown as EftPosThreadException.
            getTransaction().setRequestID(null);
            getResponse().setRequestID(null);
            logger.warning("EFT POS ERSTE: Nije uspjelo pokretanje transakcije - "+thx.getMessage());
            throw new EftPosThreadException(thx.getMessage());
        }
    }

    /**
     * Prekida transakciju
     * @throws EftPosThreadException Exception
     */
    public void stopTransaction() throws EftPosThreadException {
        // The thread clears the field when it ends, so it is read once.
        Thread thread=this.thread;
        if(null==thread) {
            logger.warning("EFT POS ERSTE: Nije uspjelo zaustavljanje transakcije - Transakcija nije pokrenuta");
            throw new EftPosThreadException("Transakcija nije pokrenuta");
        }
        // Only interrupts and returns without waiting. The thread notices the interrupt at its
        // next sleep(1), closes the port, sets return code 1 and clears the busy flag.
        thread.interrupt();
    }

    /**
     * Dohvaća respons transakcije
     * @return ResponseErste Response insatnca
     */
    private ResponseErste getResponse() {
        return (ResponseErste)getTransactionResponse();
    }

    /**
     * Dohvaća respons transakcije
     */
    public Response getTransactionResponse() {
        // Created lazily and then kept, so every transaction reports through the same
        // ResponseErste object.
        if(null==response)
            response=new ResponseErste();
        synchronized(response) {
            return response;
        }
    }

    /**
     * Postavlja objekt serijskog porta
     * @param comm Serijski port
     * @throws EftPosThreadException Exception1
     */
    public void setComm(EftPosComm comm) throws EftPosThreadException {
        // The port cannot be swapped while a transaction is using it.
        if(null!=thread)
            throw new EftPosThreadException("EftPos je zauzet...");
        commPort=comm;
    }

    /**
     * Postavlja POS time out
     * @param unit TimeUnit
     * @param timeout Vrijeme
     * @throws EftPosThreadException Exception
     */
    public void setPosTimeOut(TimeUnit unit, long timeout) throws EftPosThreadException {
        if(null!=thread)
            throw new EftPosThreadException("EftPos je zauzet...");
        // TimeUnit.convert truncates, so 2500 MILLISECONDS becomes 2 seconds and anything below
        // one second becomes 0.
        posTimeOut=TimeUnit.SECONDS.convert(timeout,unit);
    }

    /**
     * Postavlja mod izvođenja (debug/production)
     * @param state Mod
     */
    public void setDebug(boolean state) { debug=state; }

    /**
     * Dohvaća mod izvođenja
     */
    public boolean getDebug() { return debug; }

    /**
     * Dohvaća podatak po nazivu
     */
    public String getParameter(String name) {
        // name must not be null, because toUpperCase is called on it.
        return parameters.get(name.toUpperCase());
    }

    /**
     * Postavlja podatak po nazivu
     */
    public void setParameter(String name, String value) {
        parameters.put(name.toUpperCase(),value);
    }

    /**
     * Dohvaća broj transkcije
     */
    public Integer getSeqNumber() {
        // Reflects the value advanced by the latest createTransaction, in the range 0..9999.
        return seqNumber;
    }

    /**
     * Dohvaća zadnji broj transakcije (sinkronizirano)
     */
    private synchronized String getLastTransactionID() {
        // Synchronized on this instance because the background thread writes the value while
        // caller threads read it.
        return lastTransactionID;
    }

    /**
     * Postavlja zadnji broj transakcije (sinkronizirano)
     */
    private synchronized void setLastTransactionID(String id) {
        lastTransactionID=id;
    }

    //**************************************************************************
    // Thread koji šalje transakciju prema posu
    //**************************************************************************
    private class TransactionThread extends Thread {
        /**
         * Both streams are taken from commPort at the start of run() and shared with
         * getPosResponse.
         */
        private OutputStream os = null;      // TX
        private InputStream is = null;       // RX


        /**
         * Renders a frame for the finest log level. The loop starts at index 1, so the first byte
         * is not shown, and the last byte is always appended as uppercase hex. For example,
         * {STX,'A',FS,ETX,0x5E} gives "A<FS><ETX><5E>", and a single byte {0x06} gives just
         * "<06>".
         */
        private String byteToHex(byte[] b) {
            String s="";
            for(int ii=1;ii<b.length-1;ii++) {
                if(b[ii]==ETX)
                    s+="<ETX>";
                else if(b[ii]==STX)
                    s+="<STX>";
                else if(b[ii]==FS)
                    s+="<FS>";
                else if(b[ii]==ACK)
                    s+="<ACK>";
                else if(b[ii]==NACK)
                    s+="<NACK>";
                else if(b[ii]==SYN)
                    s+="<SYN>";
                else
                    try { s+=String.format("%c", b[ii]); } catch(Exception ex) { s+=String.format("<%02x>",b[ii]); }
            }
            s+=String.format("<%02X>",b[b.length-1]);
            return s;
        }

        /**
         * Reads one framed reply STX…ETX followed by a checksum byte, making up to three attempts.
         * It returns the whole frame, or null after a timeout (return code 4) or three bad
         * checksums (return code 1). All attempts share one deadline, and only a SYN resets it.
         */
        private byte[] getPosResponse() throws IOException, InterruptedException {
            ByteArrayOutputStream rx=new ByteArrayOutputStream();
            // With posTimeOut at 30 the deadline is now+30000 ms, and it is not refreshed between
            // checksum retries.
            long timeout=System.currentTimeMillis()+posTimeOut*1000;
            byte[] b=null;
            // RETRY 3 PUTA
            for(int n=0; n<3; n++) {
                rx.reset();
                int ch=-1;
                // PRIMANJE PORUKE
                while(timeout>System.currentTimeMillis()) {
                    // sleep(1) in each polling loop is what makes the thread respond to
                    // stopTransaction. The InterruptedException propagates up to run().
                    sleep(1);
                    // A value of -1 is treated as no byte yet. Polling continues until the
                    // deadline.
                    ch=is.read();
                    if(-1!=ch)
                        rx.write(ch);
                    if(ch==STX)
                        break;
                    else if(ch==SYN) { // odbaci poruku i cekaj ponovno slanje
                        // On SYN the partial data is dropped, the attempt counter restarts at 0
                        // and the deadline is renewed. Repeated SYNs can therefore extend the wait
                        // without limit.
                        logger.finest("RX: "+byteToHex(rx.toByteArray()));
                        n=0;
                        rx.reset();
                        timeout=System.currentTimeMillis()+posTimeOut*1000;
                    }
                }
                if(rx.size()>0)
                    logger.finest("RX: "+byteToHex(rx.toByteArray()));
                // The loop also ends on the deadline, so a missing STX here can mean silence or
                // only non-STX bytes.
                if(ch != STX) { // NE ZNAČI UVIJEK TIMEOUT
                    logger.warning("EFT POS ERSTE: Nije primljen odgovor na transakciju (STX), isteklo je vrijeme ("+posTimeOut+" sec)");
                    getResponse().setReturnCode(4);
                    getResponse().setErrorText("Nije primljen odgovor (STX)");
                    return null;
                }
                // Bytes received before STX are discarded, and the frame buffer restarts with STX.
                rx.reset();
                rx.write(ch);

                ch=-1;
                // PRIMANJE PORUKE
                while(timeout>System.currentTimeMillis()) {
                    sleep(1);
                    ch=is.read();
                    if(ch!=-1)
                        rx.write(ch);
                    if(ch==ETX)
                        break;
                }

                if(ch!=ETX) {
                    if(rx.size()>0)
                        logger.finest("RX: "+byteToHex(rx.toByteArray()));
                    logger.warning("EFT POS ERSTE: Nije primljen odgovor na transakciju (ETX), isteklo je vrijeme ("+posTimeOut+" sec)");
                    getResponse().setReturnCode(4);
                    getResponse().setErrorText("Nije primljen odgovor (ETX)");
                    return null;
                }

                // The single byte after ETX is taken as the checksum, whatever its value.
                ch=-1;
                // PRIMANJE LCR
                while(timeout>System.currentTimeMillis()) {
                    sleep(1);
                    ch=is.read();
                    if(ch!=-1) {
                        rx.write(ch);
                        break;
                    }
                }

                if(ch==-1) {
                    if(rx.size()>0)
                        logger.finest("RX: "+byteToHex(rx.toByteArray()));
                    logger.warning("EFT POS ERSTE: Nije primljen odgovor na transakciju (LCR), isteklo je vrijeme ("+posTimeOut+" sec)");
                    getResponse().setReturnCode(4);
                    getResponse().setErrorText("Nije primljen odgovor (LCR)");
                    return null;
                }

                if(rx.size()>0)
                    logger.finest("RX: "+byteToHex(rx.toByteArray()));

                // b holds STX, the body, ETX and the checksum, in that order.
                b=rx.toByteArray();

                // RACUNANJE LCR-A PRIMLJENE PORUKE
                byte lcr=0x00;
                // XOR runs from index 1 through ETX and excludes STX and the checksum byte. For
                // STX 'A' ETX the sum is 0x41^0x03 = 0x42, so the last byte must be 0x42.
                for(int ii=1;ii<b.length-1;ii++)
                    lcr=(byte)(lcr ^ b[ii]);

                if(lcr==b[b.length-1])
                    break; // SVE JE OK
                else {
                    logger.warning("EFT POS ZABA:Nije primljen ispravan odgovor na transakciju (LCR)");
                    logger.finest("TX: <NACK>");
                    // NACK asks the terminal to resend, and the next attempt reads the new frame
                    // against the same deadline.
                    os.write(NACK);
                    os.flush();
                    b=null;

                    // Only the last attempt's failure is final: until then the reply is resent.
                    if(n==2) {
                        getResponse().setReturnCode(1);
                        getResponse().setErrorText("Nije primljen ispravan odgovor (LCR)");
                    }
                }
            }

            // SALJI ACK AKO JE SVE OK
            if(b!=null) {
                logger.finest("TX: <ACK>");
                os.write(ACK);
                os.flush();
            }

            return b;
        }

        //**************************************************************************
        // Thread
        //**************************************************************************
        public void run() {
            long timeout=0;
            int ch=0;
            byte[] b=null;
            byte[] toSend=null;
            ByteArrayOutputStream rx=new ByteArrayOutputStream();

            logger.info("EFT POS ZABA, COM PORT "+commPort.toString()+": Pokrenuta je transakcija");
            logger.fine(getTransaction().toString());

            // The debug path never touches the streams, but it still closes the port that
            // startTransaction opened.
            if(getDebug() && getTransaction().getTransactionType()==1) {
                try {
                    toSend=getTransaction().toByteArray();
                    // The 5 second pause is interruptible. An interrupt lands in the outer catch
                    // and sets return code 1.
                    sleep(5000);
                    try {
                        getResponse().parse(getTransaction().createDebugResponse());
                    }
                    catch(EftPosInvalidDataException ex) {
                        logger.warning("EFT POS ERSTE: Primljen je neispravan odgovor - "+ex.getMessage());
                        logger.finest("TX: <NACK>");
                        commPort.close();
                        getResponse().setReturnCode(1);
                        getResponse().setErrorText("Primljen je neispravan odgovor");
                        thread=null;
                        getTransaction().setRequestID(null);
                        return;
                    }

                    getResponse().setReturnCode(0);
                    // A debug reply is remembered as the last transaction ID, just like a
                    // confirmed real one.
                    setLastTransactionID(getResponse().getTransactionID());
                    logger.info("EFT POS ERSTE: Primljen je DEBUG odgovor na transakciju "+getLastTransactionID());
                    logger.fine(getResponse().toString());

                    logger.info("EFT POS ERSTE: Transakcija je potvrđena");

                    commPort.close();
                    thread=null;
                    getTransaction().setRequestID(null);
                    return;

                }
                catch (Exception ex) {
                    commPort.close();
                    getResponse().setReturnCode(1);
                    getResponse().setErrorText(ex.getMessage());
                    thread=null;
                    getTransaction().setRequestID(null);
                    return;
                }
            }

            try {
                os=commPort.getOutputStream();
                is=commPort.getInputStream();

                // odbacivanje zaostalih podataka na portu
                commPort.setReadTimeout(TimeUnit.MILLISECONDS,10);
                ch=0;
                while(ch!=-1) {
                    sleep(1);
                    ch=is.read();
                    if(-1!=ch)
                        rx.write(ch);
                }
                if(rx.size()>0)
                    logger.finest("RX: "+byteToHex(rx.toByteArray()));

                try {
                    // Building the request can fail on bad data. The thread then aborts with
                    // return code 1 before anything is sent.
                    toSend=getTransaction().toByteArray();
                }
                catch (Exception ex) {
                    commPort.close();
                    getResponse().setReturnCode(1);
                    getResponse().setErrorText(ex.getMessage());
                    thread=null;
                    getTransaction().setRequestID(null);
                    return;
                }

                commPort.setReadTimeout(TimeUnit.MILLISECONDS,10);

                // PROBAJ 3 PUTA KULIKO TREBA
                ch=-1;
                // The request is sent up to three times. Each send waits 3 seconds for ACK or
                // NACK, and both a NACK and silence cause a resend. For example, NACK, NACK, ACK
                // means three sends and then success.
                for(int n=0; n<3; n++) {
                    logger.finest("TX("+(n+1)+"): "+getTransaction().toHexString());
                    os.write(toSend);
                    os.flush();

                    // SVE MORA POĆETI DO 3 SEKUNDE (ACK ILI NACK)
                    timeout=System.currentTimeMillis()+3000;

                    ch=-1;
                    rx.reset();
                    while(timeout>System.currentTimeMillis()) {
                        sleep(1);
                        ch=is.read();
                        if(ch!=-1)
                            rx.write(ch);
                        if(ch==ACK || ch==NACK)
                            break;
                    }

                    if(rx.size()>0)
                        logger.finest("RX: "+byteToHex(rx.toByteArray()));

                    if(ch==ACK)
                        break;
                }

                // After three sends without ACK the transaction fails with return code 1.
                if(ch != ACK) {
                    logger.warning("EFT POS ZABA:Transakcija nije uspjela, nije primljena potvrda slanja");
                    commPort.close();
                    getResponse().setReturnCode(1);
                    getResponse().setErrorText("Nije primljena potvrda slanja");
                    thread=null;
                    getTransaction().setRequestID(null);
                    return;
                }

                // SADA cekamo PRAVI response !!
                do {
                    sleep(1);
                    // Replies are read and parsed in a loop, because a single request can produce
                    // several frames before the final one.
                    b=getPosResponse();

                    try {
                        // If no reply came, the thread aborts and the return code keeps the value
                        // getPosResponse set, for example 4 after a timeout. A reply that fails to
                        // parse gives 1.
                        getResponse().parse(b);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        logger.warning("EFT POS ERSTE:Primljen je neispravan odgovor - "+ex.getMessage());
                        if(null!=b) {
                            getResponse().setReturnCode(1);
                            getResponse().setErrorText("Primljen je neispravan odgovor");
                        }
                        commPort.close();
                        thread=null;
                        getTransaction().setRequestID(null);
                        return;
                    }
                    logger.fine(getResponse().toString());

                    // An authorization response ends the loop for final evaluation, and an error
                    // response ends it with return code 1. Any other type makes the loop read
                    // another frame.
                    if(getResponse().getResponseType()==ResponseErste.RESPONSE_AUTH)
                        break;
                    else if(getResponse().getResponseType()==ResponseErste.RESPONSE_ERROR) {
                        getResponse().setReturnCode(1);
                        break;
                    }
                } while(true);


                if(getResponse().getResponseType()==ResponseErste.RESPONSE_AUTH) {
                    if(getResponse().getErrorCode().equals("01")
                                || getResponse().getErrorCode().equals("02")
                                || getResponse().getErrorCode().equals("99")) {
                        // Error codes "01", "02" and "99" give return code 0, and any other code
                        // gives 1. On success a reversal clears the remembered ID, while other
                        // types store the reply's transaction ID for a later reversal.
                        getResponse().setReturnCode(0);
                        // storno brise zadnju transakciju
                        if(getTransaction().getTransactionType()!=9)
                            setLastTransactionID(getResponse().getTransactionID());
                        else
                            setLastTransactionID(null);
                    }
                    else
                        getResponse().setReturnCode(1);
                }
                // The busy flag is cleared last, so by the time thread is null the port is closed
                // and the request ID is reset.
                commPort.close();
                getTransaction().setRequestID(null);
                thread=null;
            }
            catch(IOException ioex) {
                // Any stream failure ends the transaction with return code 1 and the same cleanup
                // as the normal path.
                logger.warning("EFT POS ZABA: Greška u komunikaciji (#1): "+ioex.getMessage());
                getResponse().setReturnCode(1);
                getResponse().setErrorText("Greška u komunikaciji (#1)");

                commPort.close();
                thread=null;
                getTransaction().setRequestID(null);
            }
            catch(EftPosCommException epcex) {
                // Failures raised by the port wrapper are handled like I/O failures but with a
                // different error text.
                logger.warning("EFT POS ZABA: Greška u komunikaciji (#2): "+epcex.getMessage());
                getResponse().setReturnCode(1);
                getResponse().setErrorText("Greška u komunikaciji (#2)");

                commPort.close();
                thread=null;
                getTransaction().setRequestID(null);
            }
            catch(InterruptedException iex) {
                // Reached when stopTransaction interrupts one of the sleep(1) calls. The
                // transaction ends with return code 1.
                logger.info("EFT POS ZABA: Transakcija je prekinuta");
                commPort.close();
                getResponse().setReturnCode(1);
                getResponse().setErrorText("Prekinuto je slanje transakcije");
                thread=null;
                getTransaction().setRequestID(null);
            }
        }
    }
}
