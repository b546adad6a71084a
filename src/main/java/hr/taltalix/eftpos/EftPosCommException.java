/*
 * Checked exception that EftPosLib reports as COMM_ERROR with its message.
 */
package hr.taltalix.eftpos;

public class EftPosCommException extends Exception {

    public EftPosCommException(String message) {
        super(message);
    }
}
