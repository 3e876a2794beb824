/*
 * Final-field pair extended by each result that carries a return code; the one-argument
 * constructor passes null data, so callers check getData for null before reading state, and the
 * array is held as given.
 */
package app.core.engine.digipass.results;

/**
 * Result of an operation on an instance: its return code (0 is success) and, when the operation
 * changed the instance, its new dynamic state.
 */
public class ReturnCodeResult {
    private final int returnCode;
    private final byte[] data;

    public ReturnCodeResult(int returnCode) {
        this(returnCode, null);
    }

    public ReturnCodeResult(int returnCode, byte[] data) {
        this.returnCode = returnCode;
        this.data = data;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public byte[] getData() {
        return data;
    }
}
