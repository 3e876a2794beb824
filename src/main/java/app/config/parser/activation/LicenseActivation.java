/*
 * Holds the licence step of a multi-device activation. It adds the same password flags as a
 * standard activation to the screen images inherited from TransactionContext, along with a mode
 * flag and one object per mode. In online mode the licence comes through an OnlineActivationData
 * request; offline it is an ImageOutput result.
 */
package app.config.parser.activation;

/**
 * Licence step of a multi-device activation, online or offline.
 */
public class LicenseActivation extends TransactionContext {
    private boolean useActivationPassword;
    private boolean checksumOnActivationPassword;
    private boolean online;
    private final OnlineActivationData onlineLicense = new OnlineActivationData();
    /**
     * Both mode objects are created here and never replaced, so neither getter returns null,
     * whatever the mode.
     */
    private final ImageOutput offlineLicense = new ImageOutput();

    public void setUseActivationPassword(boolean useActivationPassword) {
        this.useActivationPassword = useActivationPassword;
    }

    public void setChecksumOnActivationPassword(boolean checksumOnActivationPassword) {
        this.checksumOnActivationPassword = checksumOnActivationPassword;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public OnlineActivationData getOnlineLicense() {
        return onlineLicense;
    }

    public ImageOutput getOfflineLicense() {
        return offlineLicense;
    }

    public boolean hasActivationPassword() {
        return useActivationPassword;
    }

    /**
     * The activation password ends in a check digit.
     */
    public boolean isPasswordStrict() {
        return checksumOnActivationPassword;
    }
}
