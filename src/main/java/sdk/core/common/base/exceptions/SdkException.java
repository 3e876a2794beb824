/*
 * Checked exception whose one constructor always keeps both a message and the cause it wraps.
 */
package sdk.core.common.base.exceptions;

/**
 * A failure of the SDK's own set-up, such as reading its static properties.
 */
public class SdkException extends Exception {
    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
