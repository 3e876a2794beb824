/*
 * Adds no fields to ReturnCodeResult, only a distinct type for crypto output.
 */
package app.core.engine.digipass.results;

/**
 * Result of a crypto operation: its return code (0 is success) and its output.
 */
public class CryptoResult extends ReturnCodeResult {
    public CryptoResult(int returnCode, byte[] data) {
        super(returnCode, data);
    }
}
