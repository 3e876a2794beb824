package app.core.engine.digipass.results;

/**
 * Result of a crypto operation: its return code (0 is success) and its output.
 */
public class CryptoResult {
    private final int returnCode;
    private final byte[] data;

    public CryptoResult(int returnCode, byte[] data) {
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
