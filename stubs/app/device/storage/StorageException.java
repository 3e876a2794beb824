/*
 * Part of the stand-in for the device's secure storage library: its failure.
 */
package app.device.storage;

public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
