/*
 * Checked exception that keeps the underlying cause alongside its message.
 */
package app.errors;

/**
 * A failure to read the app's configuration.
 */
public class AppException extends Exception {
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
