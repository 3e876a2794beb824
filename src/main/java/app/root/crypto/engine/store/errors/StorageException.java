/*
 * Checked, and carries the failure that caused it as its cause.
 */
package app.root.crypto.engine.store.errors;

/**
 * A failure to read the app's stored state.
 */
public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
