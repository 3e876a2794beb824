/*
 * Holds the instance step of a multi-device activation: a mode flag plus one settings object for
 * each mode, both created up front and never replaced. When isOnline is true the server request
 * from getOnlineInstance applies; otherwise the response input from getOfflineInstance applies.
 */
package app.config.parser.activation;

import app.config.parser.model.MessageBundle;

/**
 * Instance step of a multi-device activation, online or offline.
 */
public class InstanceActivation extends MessageBundle {
    private boolean online;
    private final OnlineInstanceActivation onlineInstance = new OnlineInstanceActivation();
    private final ResponseInput offlineInstance = new ResponseInput();

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public OnlineInstanceActivation getOnlineInstance() {
        return onlineInstance;
    }

    public ResponseInput getOfflineInstance() {
        return offlineInstance;
    }
}
