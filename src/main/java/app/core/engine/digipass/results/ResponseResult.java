/*
 * Adds the code as a string, otp, to the return code and state of ReturnCodeResult.
 */
package app.core.engine.digipass.results;

/**
 * A response-only code.
 */
public class ResponseResult extends ReturnCodeResult {
    private final String otp;

    public ResponseResult(int returnCode, byte[] data, String otp) {
        super(returnCode, data);
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
