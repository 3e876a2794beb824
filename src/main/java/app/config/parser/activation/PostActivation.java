/*
 * Describes what follows a successful activation: a mode flag choosing between an online request
 * and an offline shown result, both created up front, plus a binding flag and the index of the
 * crypto application that makes the code. isDerivationCodeMode exposes binding under another name.
 */
package app.config.parser.activation;

import app.config.parser.application.ValidationDetails;
import app.config.parser.model.MessageBundle;

/**
 * What follows a successful activation, online or offline.
 */
public class PostActivation extends MessageBundle {
    private boolean binding;
    /**
     * Stored as given; it is 0 when the profile sets none, so index 0 and an unset index look the
     * same.
     */
    private int cryptoAppIndex;
    private boolean online;
    private final OnlinePostActivation onlinePostActivation = new OnlinePostActivation();
    /**
     * Both mode objects always exist, so read isOnline to know which one applies.
     */
    private final ValidationDetails offlinePostActivation = new ValidationDetails();

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    public void setCryptoAppIndex(int cryptoAppIndex) {
        this.cryptoAppIndex = cryptoAppIndex;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public OnlinePostActivation getOnlinePostActivation() {
        return onlinePostActivation;
    }

    public ValidationDetails getOfflinePostActivation() {
        return offlinePostActivation;
    }

    public int getCryptoAppIndex() {
        return cryptoAppIndex;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The server gets the code as a derivation code (binding) rather than as a one-time password.
     */
    public boolean isDerivationCodeMode() {
        return binding;
    }
}
