/*
 * Fields a caller sets before a transaction is started. Every setter except setTransactionID may
 * reject its value with EftPosInvalidDataException, which EftPosLib reports as INVALID_DATA.
 */
package hr.taltalix.eftpos;

public interface Transaction {

    void setAmount(double amount) throws EftPosInvalidDataException;

    void setAmount2(double amount2) throws EftPosInvalidDataException;

    void setRateNumber(int rateNumber) throws EftPosInvalidDataException;

    void setAuthorizationCode(String authorizationCode) throws EftPosInvalidDataException;

    void setTrack2(String track2) throws EftPosInvalidDataException;

    void setPAN(String PAN) throws EftPosInvalidDataException;

    void setExpiryDate(String expiryDate) throws EftPosInvalidDataException;

    void setValidationCode(String validationCode) throws EftPosInvalidDataException;

    void setTransactionID(String transactionID);
}
