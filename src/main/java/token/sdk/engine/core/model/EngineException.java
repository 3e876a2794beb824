/*
 * Checked exception that keeps the engine's numeric return code for getCode and builds its message
 * from it, e.g. -4002 gives "Engine error -4002".
 */
package token.sdk.engine.core.model;

/**
 * A failure of the token engine, by its return code.
 */
public class EngineException extends Exception {
    private final int code;

    public EngineException(int code) {
        super("Engine error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
