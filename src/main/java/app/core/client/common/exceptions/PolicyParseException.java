package app.core.client.common.exceptions;

/**
 * Activation data that cannot be read, with the engine's return code.
 */
public class PolicyParseException extends Exception {
    public final int errorCode;

    public PolicyParseException(int errorCode) {
        super("Invalid activation data: " + errorCode);
        this.errorCode = errorCode;
    }
}
