package app.config.parser.compatibility;

/**
 * Names of the fields of a server's activation answer.
 */
public class ActivationResponse {
    private String serverTime;
    private String xfad;
    private String retCode;
    private String message;

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public void setXfad(String xfad) {
        this.xfad = xfad;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
