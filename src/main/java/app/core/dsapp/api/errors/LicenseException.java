package app.core.dsapp.api.errors;

/**
 * A licence or activation message that can't be made or opened, with the code that says why.
 */
public class LicenseException extends Exception {
    private final int code;

    public LicenseException(int code, Throwable cause) {
        super("Licence crypto error " + code, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
