/*
 * Stores reply fields for providers whose parse fills them from raw bytes. Text fields start as ""
 * and amounts as null, and clear returns them to that state. So a parse that stops early leaves
 * the fields it never reached empty. Every accessor, and clear, locks the instance, so calls on
 * one response run one at a time.
 */
package hr.taltalix.eftpos;

import java.util.UUID;

public abstract class ResponseImpl implements Response {

    private UUID requestID;
    /**
     * Starts at 0, which status() in EftPosLib reports as TRANSACTION_OK, until a setter changes
     * it.
     */
    private int returnCode;
    private String errorCode="";
    private String errorText="";
    private String transactionID="";
    private String transactionDateAndTime="";
    private String terminalID="";
    /**
     * Null means no amount was stored. EftPosLib returns "" for null, while ResponseErste stores
     * 0.0 for an empty amount field.
     */
    private Double authorizedAmount;
    private Double requestedAmount;
    private String PAN="";
    private String expiryDate="";
    private String merchantID="";
    private String cardIssuer="";
    private String cardHolder="";

    /**
     * Implementations fill the fields from one raw reply frame. ResponseErste calls clear first,
     * so values from an earlier reply do not carry over.
     */
    public abstract void parse(byte[] b) throws EftPosInvalidDataException;

    /**
     * Briše podatke odgovora, povratni kod i ID zahtjeva ostaju
     */
    public synchronized void clear() {
        errorCode="";
        errorText="";
        transactionID="";
        transactionDateAndTime="";
        terminalID="";
        authorizedAmount=null;
        requestedAmount=null;
        PAN="";
        expiryDate="";
        merchantID="";
        cardIssuer="";
        cardHolder="";
    }

    public synchronized UUID getRequestID() { return requestID; }

    public synchronized void setRequestID(UUID requestID) { this.requestID=requestID; }

    public synchronized int getReturnCode() { return returnCode; }

    public synchronized void setReturnCode(int returnCode) { this.returnCode=returnCode; }

    public synchronized String getErrorCode() { return errorCode; }

    public synchronized void setErrorCode(String errorCode) { this.errorCode=errorCode; }

    public synchronized String getErrorText() { return errorText; }

    public synchronized void setErrorText(String errorText) { this.errorText=errorText; }

    public synchronized String getTransactionID() { return transactionID; }

    public synchronized void setTransactionID(String transactionID) { this.transactionID=transactionID; }

    public synchronized String getTransactionDateAndTime() { return transactionDateAndTime; }

    public synchronized void setTransactionDateAndTime(String transactionDateAndTime) { this.transactionDateAndTime=transactionDateAndTime; }

    public synchronized String getTerminalID() { return terminalID; }

    public synchronized void setTerminalID(String terminalID) { this.terminalID=terminalID; }

    public synchronized Double getAuthorizedAmount() { return authorizedAmount; }

    public synchronized void setAuthorizedAmount(Double authorizedAmount) { this.authorizedAmount=authorizedAmount; }

    public synchronized Double getRequestedAmount() { return requestedAmount; }

    public synchronized void setRequestedAmount(Double requestedAmount) { this.requestedAmount=requestedAmount; }

    public synchronized String getPAN() { return PAN; }

    public synchronized void setPAN(String PAN) { this.PAN=PAN; }

    public synchronized String getExpiryDate() { return expiryDate; }

    public synchronized void setExpiryDate(String expiryDate) { this.expiryDate=expiryDate; }

    public synchronized String getMerchantID() { return merchantID; }

    public synchronized void setMerchantID(String merchantID) { this.merchantID=merchantID; }

    public synchronized String getCardIssuer() { return cardIssuer; }

    public synchronized void setCardIssuer(String cardIssuer) { this.cardIssuer=cardIssuer; }

    public synchronized String getCardHolder() { return cardHolder; }

    public synchronized void setCardHolder(String cardHolder) { this.cardHolder=cardHolder; }
}
