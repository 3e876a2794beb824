/*
 * Outcome of an activation; every field is final except state, which is set after construction.
 * The two-argument constructor builds a failure result with a return code and cause, and the
 * four-argument one a success result with status, exported state and tries left.
 */
package token.sdk.engine.core.result;

/**
 * Result of an activation: its return code, the device status and exported dynamic state, the
 * password tries left, and on success the static data the activation used.
 */
public class AuthResult {
    private final int returnCode;
    private final Throwable cause;
    private final byte status;
    private final byte[] exportedState;
    private final int triesLeft;
    private byte[] state;

    public AuthResult(int returnCode) {
        this(returnCode, null);
    }

    /**
     * The failure form leaves status 0, exportedState null and triesLeft 0, so callers must check
     * the return code before reading them.
     */
    public AuthResult(int returnCode, Throwable cause) {
        this.returnCode = returnCode;
        this.cause = cause;
        this.status = 0;
        this.exportedState = null;
        this.triesLeft = 0;
    }

    public AuthResult(int returnCode, byte status, byte[] exportedState, int triesLeft) {
        this.returnCode = returnCode;
        this.cause = null;
        this.status = status;
        this.exportedState = exportedState;
        this.triesLeft = triesLeft;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getExportedState() {
        return exportedState;
    }

    /**
     * The one mutable field: the constructors leave it null until this setter runs.
     */
    public void setState(byte[] state) {
        this.state = state;
    }
}
