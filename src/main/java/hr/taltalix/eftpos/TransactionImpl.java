/*
 * Holds request fields and runs each setter's value through the matching abstract check before
 * storing it. A rejected value therefore throws and leaves the previous value in place. Fields are
 * boxed and null means unset, which subclasses test when building or checking a request. Two
 * static helpers format numbers for fixed-width fields.
 */
package hr.taltalix.eftpos;

import java.util.UUID;

public abstract class TransactionImpl implements Transaction {

    /**
     * Null only until setTransactionType succeeds. TransactionErste sets it in its constructor, so
     * its instances always have a type.
     */
    private Integer transactionType;
    /**
     * Stored without any check, unlike the other fields.
     */
    private String transactionID;
    private UUID requestID;
    private Double amount;
    private Double amount2;
    private Integer rateNumber;
    private String authorizationCode;
    private String track2;
    private String PAN;
    private String expiryDate;
    private String validationCode;

    /**
     * Subclasses throw for values the provider cannot send; the setters call these before
     * assigning.
     */
    public abstract void checkTransactionType(int transactionType) throws EftPosInvalidDataException;

    public abstract void checkAmount(double amount) throws EftPosInvalidDataException;

    public abstract void checkAmount2(double amount2) throws EftPosInvalidDataException;

    public abstract void checkRateNumber(int rateNumber) throws EftPosInvalidDataException;

    public abstract void checkAuthCode(String authCode) throws EftPosInvalidDataException;

    public abstract void checkTrack2(String track2) throws EftPosInvalidDataException;

    public abstract void checkPAN(String PAN) throws EftPosInvalidDataException;

    public abstract void checkExpiryDate(String expiryDate) throws EftPosInvalidDataException;

    public abstract void checkValidationCode(String validationCode) throws EftPosInvalidDataException;

    /**
     * Checks that every field the current type needs is set.
     */
    public abstract void checkFields() throws EftPosInvalidDataException;

    /**
     * Builds the request frame as it is written to the terminal.
     */
    public abstract byte[] toByteArray() throws EftPosInvalidDataException;

    public abstract String toHexString();

    /**
     * Briše podatke transakcije, tip transakcije ostaje
     */
    public void clear() {
        // The request ID is kept as well as the type.
        transactionID=null;
        amount=null;
        amount2=null;
        rateNumber=null;
        authorizationCode=null;
        track2=null;
        PAN=null;
        expiryDate=null;
        validationCode=null;
    }

    public Integer getTransactionType() { return transactionType; }

    /**
     * The check runs first and the assignment second, so a rejected type keeps the old one.
     */
    public void setTransactionType(int transactionType) throws EftPosInvalidDataException {
        checkTransactionType(transactionType);
        this.transactionType=transactionType;
    }

    public String getTransactionID() { return transactionID; }

    /**
     * No check runs here; any string, null included, is stored.
     */
    public void setTransactionID(String transactionID) { this.transactionID=transactionID; }

    public UUID getRequestID() { return requestID; }

    public void setRequestID(UUID requestID) { this.requestID=requestID; }

    public Double getAmount() { return amount; }

    public void setAmount(double amount) throws EftPosInvalidDataException {
        checkAmount(amount);
        this.amount=amount;
    }

    public Double getAmount2() { return amount2; }

    public void setAmount2(double amount2) throws EftPosInvalidDataException {
        checkAmount2(amount2);
        this.amount2=amount2;
    }

    public Integer getRateNumber() { return rateNumber; }

    public void setRateNumber(int rateNumber) throws EftPosInvalidDataException {
        checkRateNumber(rateNumber);
        this.rateNumber=rateNumber;
    }

    public String getAuthorizationCode() { return authorizationCode; }

    public void setAuthorizationCode(String authorizationCode) throws EftPosInvalidDataException {
        checkAuthCode(authorizationCode);
        this.authorizationCode=authorizationCode;
    }

    public String getTrack2() { return track2; }

    public void setTrack2(String track2) throws EftPosInvalidDataException {
        checkTrack2(track2);
        this.track2=track2;
    }

    public String getPAN() { return PAN; }

    public void setPAN(String PAN) throws EftPosInvalidDataException {
        checkPAN(PAN);
        this.PAN=PAN;
    }

    public String getExpiryDate() { return expiryDate; }

    public void setExpiryDate(String expiryDate) throws EftPosInvalidDataException {
        checkExpiryDate(expiryDate);
        this.expiryDate=expiryDate;
    }

    public String getValidationCode() { return validationCode; }

    public void setValidationCode(String validationCode) throws EftPosInvalidDataException {
        checkValidationCode(validationCode);
        this.validationCode=validationCode;
    }

    /**
     * Nadopunjuje vrijednost nulama s lijeva do zadane duljine
     */
    public static String zeroFill(String value, int length) {
        // Values already at or above the length are returned unchanged, not cut: ("42",4) gives
        // "0042", ("12345",4) gives "12345".
        StringBuilder sb=new StringBuilder(value);
        while(sb.length()<length)
            sb.insert(0,'0');
        return sb.toString();
    }

    /**
     * Iznos u stotinkama bez decimalne točke (10.5 daje "1050")
     */
    public static String removeDecimalPoint(double amount) {
        // Math.round rounds to the nearest cent, so 3.999 gives 399.9 and then "400". A negative
        // amount keeps its sign: -1.5 gives "-150".
        return String.valueOf(Math.round(amount*100));
    }
}
