/*
 * Holds the settings of one standard activation's data entry: two password flags, an online flag,
 * and one settings object for each mode. Both objects exist from construction, whichever mode is
 * chosen. isOnline tells a caller which of the two to read, and the other simply keeps its
 * defaults.
 */
package app.config.parser.activation;

import app.config.parser.model.MessageBundle;

/**
 * Activation data of a standard activation, online or offline.
 */
public class ActivationData extends MessageBundle {
    private boolean useActivationPassword;
    private boolean checksumOnActivationPassword;
    /**
     * False unless set, so a profile that never sets it reads as not online.
     */
    private boolean online;
    /**
     * Both modes are created up front and never replaced, so their getters never return null, even
     * when online is false.
     */
    private final OnlineActivationData onlineActivationData = new OnlineActivationData();
    private final OfflineActivationData offlineActivationData = new OfflineActivationData();

    public void setUseActivationPassword(boolean useActivationPassword) {
        this.useActivationPassword = useActivationPassword;
    }

    public void setChecksumOnActivationPassword(boolean checksumOnActivationPassword) {
        this.checksumOnActivationPassword = checksumOnActivationPassword;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public OnlineActivationData getOnlineActivationData() {
        return onlineActivationData;
    }

    public OfflineActivationData getOfflineActivationData() {
        return offlineActivationData;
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

    /**
     * The activation data come from the server (registration) rather than typed.
     */
    public boolean isOnline() {
        return online;
    }
}
