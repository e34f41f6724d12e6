package tv.remote.control.sonytv.sony;

/**
 * A TV that can't be used: its description is unreadable or names no IRCC service.
 */
public class SonyException extends Exception {

    public SonyException(String message, Throwable cause) {
        super(message, cause);
    }
}
