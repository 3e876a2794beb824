/*
 * A single shared object that answers the device identifier by asking the key manager for its
 * primary key; it keeps no state of its own.
 */
package com.cyvevex.dp4mobile.common.managers;

/**
 * This device as the server knows it.
 */
public final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * The device's own key: its Android id, and its phone id where the app may read it.
     */
    public String getDeviceIdentifier() {
        return AbstractKeyManager.getInstance().getPrimaryKey();
    }
}
