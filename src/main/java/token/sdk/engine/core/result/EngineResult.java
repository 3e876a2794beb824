/*
 * Immutable outcome of a state-changing engine call: a return code plus either the new exported
 * state on success or a cause on failure, never both.
 */
package token.sdk.engine.core.result;

/**
 * Result of an engine operation that changes the dynamic state: its return code and the new
 * exported state.
 */
public class EngineResult {
    private final int returnCode;
    private final byte[] exportedState;
    private final Throwable cause;

    public EngineResult(int returnCode, byte[] exportedState) {
        this.returnCode = returnCode;
        this.exportedState = exportedState;
        this.cause = null;
    }

    public EngineResult(int returnCode) {
        // The cast picks the byte[] constructor; a bare null would match both two-argument
        // constructors and fail to compile.
        this(returnCode, (byte[]) null);
    }

    public EngineResult(int returnCode, Throwable cause) {
        this.returnCode = returnCode;
        this.exportedState = null;
        this.cause = cause;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
