/*
 * Pairs a return code and state with the tries left, stored as passed, so zero or a negative count
 * comes back unchanged.
 */
package app.core.engine.digipass.results;

/**
 * Result of a password check, with the tries left.
 */
public class CommandResult extends ReturnCodeResult {
    private final int remainingTries;

    public CommandResult(int returnCode, byte[] data, int remainingTries) {
        super(returnCode, data);
        this.remainingTries = remainingTries;
    }

    public int getRemainingTries() {
        return remainingTries;
    }
}
