/*
 * One EFT POS terminal driven by named properties, as EftPosBean and Main use it. Setting a
 * property runs a command and records a last result and a last error; getting ERROR returns "OK"
 * or "CODE|message", VERSION the library version and any other name the last result. Values are
 * split on '|', and names inside them are compared ignoring case, spaces and underscores.
 */
package hr.selsano.forms.eftpos;

import hr.selsano.forms.eftpos.logging.DateFileHandler;
import hr.selsano.forms.eftpos.logging.LogFormatter;
import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosCommException;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.EftPosThreadException;
import hr.taltalix.eftpos.Response;
import hr.taltalix.eftpos.Transaction;
import hr.taltalix.eftpos.Version;
import hr.taltalix.eftpos.comm.EftPosCommSerial;
import hr.taltalix.eftpos.providers.EftPosErste;

import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EftPosLib {

    /**
     * Getting ERROR returns the constant's name and the error text joined by '|'. The one
     * exception is OK, which comes back alone.
     */
    public enum ErrorCode { OK, INVALID_PARAMETER, INVALID_DATA, COMM_ERROR, THREAD_ERROR, NOT_CREATED }

    /**
     * Held here so that the level and handler set by EFTPOS_LOGGING stay on the logger.
     */
    private static final Logger logger = Logger.getLogger(EftPos.class.getName());
    /**
     * Static, so all instances share one log handler; setLogging closes the previous handler
     * before installing the next one.
     */
    private static Handler logHandler = null;

    /**
     * Null until EFTPOS_CREATE succeeds, and null again after EFTPOS_DESTROY. Commands that need
     * the terminal go through eftPos(), which records NOT_CREATED instead of throwing.
     */
    private EftPos eftPos = null;
    /**
     * Cleared at the start of every setProperty, so reading the result after a command that sets
     * none, such as TRANSACTION_START, gives "".
     */
    private String lastResult = "";
    private ErrorCode lastError = ErrorCode.OK;
    private String lastErrorText = "";

    /**
     * Runs one command and returns true only if lastError is still OK afterwards. Library
     * exceptions and bad input are caught and turned into error codes. A missing terminal or
     * transaction is recorded by eftPos() or transaction() without throwing, so TRANSACTION_START
     * before EFTPOS_CREATE skips the call, leaves NOT_CREATED and returns false. The command name
     * itself is matched exactly, including case.
     */
    public boolean setProperty(String name, String value) {
        setLastResult("");
        setLastError(ErrorCode.OK);
        // The -1 limit keeps trailing empty parts, so "AMOUNT|" splits into two parts and passes
        // the two-part checks below. Its empty value then fails parseDouble and ends as
        // INVALID_PARAMETER.
        String[] v = value.split("\\|", -1);
        try {
            switch (name) {
                case "EFTPOS_LOGGING":
                    // The level defaults to INFO and keep defaults to 0. A non-numeric third part
                    // throws NumberFormatException, which is an IllegalArgumentException and so
                    // ends as INVALID_PARAMETER.
                    setLogging(v[0], v.length > 1 ? v[1] : "INFO", v.length > 2 ? Integer.parseInt(v[2]) : 0);
                    break;
                case "EFTPOS_CREATE":
                    createEftPos(v);
                    break;
                case "EFTPOS_DESTROY":
                    destroyEftPos();
                    break;
                case "EFTPOS_PARAMETER":
                    // The value must be exactly name|value; a value that itself contains '|' gives
                    // three or more parts and is rejected.
                    if (v.length != 2)
                        throw new IllegalArgumentException();
                    if (null != eftPos())
                        setEftPosParameter(normalize(v[0]), v[1]);
                    break;
                case "TRANSACTION_CREATE":
                    if (null != eftPos())
                        eftPos.createTransaction(transactionType(normalize(value)));
                    break;
                case "TRANSACTION_PARAMETER":
                    if (v.length != 2)
                        throw new IllegalArgumentException();
                    // transaction() also checks the terminal, so this one call covers both
                    // NOT_CREATED cases.
                    Transaction transaction = transaction();
                    if (null != transaction)
                        setTransactionParameter(transaction, normalize(v[0]), v[1]);
                    break;
                case "TRANSACTION_START":
                    // A non-null transaction means eftPos is set, so the field is used directly.
                    if (null != transaction())
                        eftPos.startTransaction();
                    break;
                case "TRANSACTION_STOP":
                    // Stopping needs only the terminal, not a current transaction.
                    if (null != eftPos())
                        eftPos.stopTransaction();
                    break;
                case "TRANSACTION_STATUS":
                    if (null != transaction()) {
                        Response response = eftPos.getTransactionResponse();
                        String text = response.getErrorText();
                        // The status name is followed by '|' and the response's error text when
                        // there is text. Return code 4 with text "X" gives
                        // "TRANSACTION_TIMEOUT|X"; code 0 with empty text gives "TRANSACTION_OK".
                        setLastResult(status(response.getReturnCode()) + (text.isEmpty() ? "" : "|" + text));
                    }
                    break;
                case "TRANSACTION_RESPONSE":
                    if (null != transaction())
                        setLastResult(responseField(eftPos.getTransactionResponse(), normalize(value)));
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        catch (EftPosInvalidDataException e) {
            // The exception message becomes the error text that getProperty("ERROR") returns after
            // '|'.
            setLastError(ErrorCode.INVALID_DATA, e.getMessage());
        }
        catch (EftPosCommException e) {
            setLastError(ErrorCode.COMM_ERROR, e.getMessage());
        }
        catch (EftPosThreadException e) {
            setLastError(ErrorCode.THREAD_ERROR, e.getMessage());
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // A NumberFormatException from any number parse lands here too. All these cases share
            // one fixed text instead of the exception message.
            setLastError(ErrorCode.INVALID_PARAMETER, "Parametri funkcije su neispravni");
        }
        return lastError == ErrorCode.OK;
    }

    public String getProperty(String name) {
        if (name.equals("ERROR"))
            return lastError == ErrorCode.OK ? "OK" : lastError + "|" + lastErrorText;
        if (name.equals("VERSION"))
            return Version.get();
        // Any other name returns the result of the last setProperty call.
        return lastResult;
    }

    public void setLastResult(String result) {
        lastResult = result;
    }

    public void setLastError(ErrorCode code) {
        // Clears the text, so getProperty("ERROR") shows nothing after the '|' for this code.
        setLastError(code, "");
    }

    public void setLastError(ErrorCode code, String text) {
        lastError = code;
        lastErrorText = text;
    }

    /**
     * Stops a running transaction and drops the terminal.
     */
    public void destroyEftPos() {
        try {
            // Return code 5 is what status() reports as TRANSACTION_PENDING. Only in that case is
            // a stop sent before the terminal is dropped.
            if (null != eftPos && eftPos.getTransactionResponse().getReturnCode() == 5)
                eftPos.stopTransaction();
        }
        catch (EftPosThreadException e) {
            // the transaction has just ended
        }
        // After this, eftPos() reports NOT_CREATED until the next EFTPOS_CREATE.
        eftPos = null;
    }

    /**
     * Static and synchronized because the logger and handler are shared by every instance. The
     * level is parsed and the new handler built before the old handler is removed. So an unknown
     * level name throws IllegalArgumentException while the old handler is still attached.
     */
    private static synchronized void setLogging(String name, String level, int keep) {
        Level logLevel = Level.parse(level.toUpperCase());
        DateFileHandler handler = new DateFileHandler(name + "_%d.log", keep);
        handler.setFormatter(new LogFormatter());
        if (null != logHandler) {
            logger.removeHandler(logHandler);
            logHandler.close();
        }
        logHandler = handler;
        logger.addHandler(handler);
        logger.setLevel(logLevel);
    }

    /**
     * Expects seven parts: provider, link type, port name, baud rate, a one-letter parity, data
     * bits and stop bits, e.g. "ERSTE|SERIAL|COM3|9600|N|8|1". The first two parts are compared
     * ignoring case.
     */
    private void createEftPos(String[] v) {
        if (v.length != 7 || !v[0].equalsIgnoreCase("ERSTE") || !v[1].equalsIgnoreCase("SERIAL") || v[4].length() != 1)
            throw new IllegalArgumentException();
        EftPosCommSerial comm = new EftPosCommSerial(v[2], Integer.parseInt(v[3]), v[4].charAt(0),
                Integer.parseInt(v[5]), Integer.parseInt(v[6]));
        // The new link is built first, so a bad number or parity letter throws above and leaves
        // the current terminal in place. The port is not opened here.
        destroyEftPos();
        eftPos = new EftPosErste(comm);
    }

    /**
     * Receives an already normalized name. POSTIMEOUT is taken in seconds, and DEBUG must be TRUE
     * or FALSE in any case. Any other name is passed on in normalized form: upper case, without
     * spaces or underscores.
     */
    private void setEftPosParameter(String name, String value) throws EftPosThreadException {
        if (name.equals("POSTIMEOUT"))
            eftPos.setPosTimeOut(TimeUnit.SECONDS, Long.parseLong(value));
        else if (name.equals("DEBUG")) {
            if (!value.equalsIgnoreCase("TRUE") && !value.equalsIgnoreCase("FALSE"))
                throw new IllegalArgumentException();
            eftPos.setDebug(value.equalsIgnoreCase("TRUE"));
        }
        else
            eftPos.setParameter(name, value);
    }

    /**
     * Returns exactly the six numbers that TransactionErste.checkTransactionType allows; any other
     * name ends as INVALID_PARAMETER.
     */
    private static int transactionType(String name) {
        switch (name) {
            case "PURCHASE": return 1;
            case "REFUND": return 2;
            case "PREAUTHORIZATION": return 5;
            case "PREAUTHORIZATIONCOMPLETITION": return 6;
            case "INSTALMENT": return 8;
            case "VOID": return 9;
            default: throw new IllegalArgumentException();
        }
    }

    private static void setTransactionParameter(Transaction transaction, String name, String value)
            throws EftPosInvalidDataException {
        switch (name) {
            // A comma is accepted as the decimal separator, so "10,50" sets 10.5. Values the
            // provider check rejects throw EftPosInvalidDataException and end as INVALID_DATA.
            case "AMOUNT": transaction.setAmount(Double.parseDouble(value.replace(',', '.'))); break;
            case "AMOUNT2": transaction.setAmount2(Double.parseDouble(value.replace(',', '.'))); break;
            case "RATENUMBER": transaction.setRateNumber(Integer.parseInt(value)); break;
            case "AUTHORIZATIONCODE": transaction.setAuthorizationCode(value); break;
            case "TRACK2": transaction.setTrack2(value); break;
            case "PAN": transaction.setPAN(value); break;
            case "EXPIRYDATE": transaction.setExpiryDate(value); break;
            case "VALIDATIONCODE": transaction.setValidationCode(value); break;
            case "TRANSACTIONID": transaction.setTransactionID(value); break;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * Any code not listed, including negative ones, is reported as TRANSACTION_ERROR.
     */
    private static String status(int returnCode) {
        switch (returnCode) {
            case 99: return "TRANSACTION_CREATED";
            case 5: return "TRANSACTION_PENDING";
            case 0: return "TRANSACTION_OK";
            case 4: return "TRANSACTION_TIMEOUT";
            default: return "TRANSACTION_ERROR";
        }
    }

    /**
     * An unknown field name throws and gives INVALID_PARAMETER. Amounts go through
     * Double.toString, so 37.35 gives "37.35" and 10 gives "10.0".
     */
    private static String responseField(Response response, String name) {
        Object value;
        switch (name) {
            case "TRANSACTIONID": value = response.getTransactionID(); break;
            case "REQUESTEDAMOUNT": value = response.getRequestedAmount(); break;
            case "AUTHORIZEDAMOUNT": value = response.getAuthorizedAmount(); break;
            case "ERRORCODE": value = response.getErrorCode(); break;
            case "ERRORTEXT": value = response.getErrorText(); break;
            case "TERMINALID": value = response.getTerminalID(); break;
            case "MERCHANTID": value = response.getMerchantID(); break;
            case "PAN": value = response.getPAN(); break;
            case "EXPIRYDATE": value = response.getExpiryDate(); break;
            case "CARDISSUER": value = response.getCardIssuer(); break;
            case "CARDHOLDER": value = response.getCardHolder(); break;
            case "TRANSACTIONDATEANDTIME": value = response.getTransactionDateAndTime(); break;
            default: throw new IllegalArgumentException();
        }
        // Null fields, such as amounts never parsed, become "".
        return null == value ? "" : value.toString();
    }

    /**
     * Removes spaces and underscores and upper-cases the rest, so "Transaction_ID" and
     * "transaction id" both become "TRANSACTIONID".
     */
    private static String normalize(String name) {
        return name.replace(" ", "").replace("_", "").toUpperCase();
    }

    /**
     * Records NOT_CREATED but returns null instead of throwing. Callers test the result, and
     * setProperty then returns false.
     */
    private EftPos eftPos() {
        if (null == eftPos)
            setLastError(ErrorCode.NOT_CREATED, "EFT POS nije kreiran");
        return eftPos;
    }

    private Transaction transaction() {
        Transaction transaction = null == eftPos() ? null : eftPos.getCurrentTransaction();
        // When the terminal is missing, the error already set by eftPos() is kept. Only a present
        // terminal without a current transaction gets the transaction text.
        if (null != eftPos && null == transaction)
            setLastError(ErrorCode.NOT_CREATED, "Transakcija nije kreirana");
        return transaction;
    }
}
