/*
 * Holds the session of the instance in use in one eagerly created singleton, reached through
 * getDevice. Token, root status, version, notification time and the authentication flag live only
 * in this object's fields. The time shift lives in storage through the storage manager, so it
 * outlasts the object. Setters overwrite the value as given, with no checks.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.root.sdk.base.model.storage.DeviceToken;

/**
 * The instance in use on this device: which stored instance is selected, how far the server's
 * clock is from the device's, and what the root check found.
 */
public final class DeviceSession {
    private static final DeviceSession instance = new DeviceSession();
    private DeviceToken token;
    /**
     * Kept exactly as set; the setter does not check it against the 0, 1 and 2 values the getter
     * describes.
     */
    private int rootingStatus;
    private String version;
    private String notificationTime;
    private boolean authenticated;

    private DeviceSession() {
    }

    public static DeviceSession getDevice() {
        return instance;
    }

    /**
     * The selected instance, or null when none is.
     */
    public DeviceToken getToken() {
        return token;
    }

    public void setToken(DeviceToken token) {
        this.token = token;
    }

    /**
     * The server's clock less the device's, in seconds, as last synchronised.
     */
    public int getTimeShift() {
        // Reads the stored timestamp with the flag false; setServerTime writes the same slot with
        // the same flag, so the two always pair.
        return AbstractStorageManager.getInstance().getStorage().getTimestamp(false);
    }

    public void setServerTime(long timeShift) {
        // The long is narrowed by a plain int cast, which keeps only its low 32 bits; a shift of 5
        // seconds stays 5.
        AbstractStorageManager.getInstance().getStorage().setTimestamp((int) timeShift, false);
    }

    /**
     * 0 until checked, then 1 when the device is not rooted and 2 when it is.
     */
    public int getRootingStatus() {
        return rootingStatus;
    }

    public void setRootingStatus(int rootingStatus) {
        this.rootingStatus = rootingStatus;
    }

    /**
     * The app's version, as the server is told it.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * When the last notification came in, as shown.
     */
    public String getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(String notificationTime) {
        this.notificationTime = notificationTime;
    }

    /**
     * Marks that the server accepted the instance's login.
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * The registration uses the profile's own request and the activation data as the server
     * issues them, not the app's template with the older layout rewritten.
     */
    public boolean getMode() {
        // Returns false whatever the session holds, so every caller gets the same mode.
        return false;
    }
}
