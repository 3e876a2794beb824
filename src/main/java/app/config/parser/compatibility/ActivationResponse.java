/*
 * Four plain strings, each null until its setter runs. The setters store values as given and the
 * getters return them unchanged, so nothing here checks or fills in a missing name.
 */
package app.config.parser.compatibility;

/**
 * Names of the fields of a server's answer: its server time, XFAD, return code and message.
 */
public class ActivationResponse {
    private String serverTime;
    private String xfad;
    private String retCode;
    private String message;

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setXfad(String xfad) {
        this.xfad = xfad;
    }

    public String getXfad() {
        return xfad;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getRetCode() {
        return retCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
