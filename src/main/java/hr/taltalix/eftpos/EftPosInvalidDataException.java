/*
 * Checked exception that EftPosLib reports as INVALID_DATA with its message.
 */
package hr.taltalix.eftpos;

public class EftPosInvalidDataException extends Exception {

    public EftPosInvalidDataException(String message) {
        super(message);
    }
}
