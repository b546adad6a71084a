/*
 * Read side of a terminal reply. EftPosLib turns getReturnCode into a status name and returns the
 * other getters as named text fields, with null amounts shown as "".
 */
package hr.taltalix.eftpos;

public interface Response {

    int getReturnCode();

    String getErrorCode();

    String getErrorText();

    String getTransactionID();

    String getTransactionDateAndTime();

    String getTerminalID();

    Double getAuthorizedAmount();

    Double getRequestedAmount();

    String getPAN();

    String getExpiryDate();

    String getMerchantID();

    String getCardIssuer();

    String getCardHolder();
}
