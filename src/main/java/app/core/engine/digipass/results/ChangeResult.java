/*
 * Adds the computed code as a string to a ReturnCodeResult; it is set once and never checked for
 * null.
 */
package app.core.engine.digipass.results;

/**
 * A code computed over an event.
 */
public class ChangeResult extends ReturnCodeResult {
    private final String result;

    public ChangeResult(int returnCode, byte[] data, String result) {
        super(returnCode, data);
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
