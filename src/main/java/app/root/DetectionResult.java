/*
 * Holds the outcome of a root check: a numeric code, 0 when nothing was found, and optionally the
 * exception behind a failure.
 */
package app.root;

public class DetectionResult {

    private Exception exception;
    private int code;

    public DetectionResult(Exception exception, int code) {
        this.exception = exception;
        this.code = code;
    }

    /**
     * Leaves exception null; detect uses this constructor for every outcome except -4600.
     */
    public DetectionResult(int code) {
        this.code = code;
    }

    public Exception getException() {
        return this.exception;
    }

    public int getCode() {
        return this.code;
    }
}
