/*
 * Checked exception that EftPosLib reports as THREAD_ERROR with its message.
 */
package hr.taltalix.eftpos;

public class EftPosThreadException extends Exception {

    public EftPosThreadException(String message) {
        super(message);
    }
}
