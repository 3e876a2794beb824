/*
 * isFlagged reads the profile's geolocation settings from ConfigManager and, when the check is
 * enabled, asks the platform subclass first whether a position can be had and then whether it
 * meets the accuracy and zone threshold within the timeout. Subclasses implement the two hooks and
 * assign the static instance that getInstance returns.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.device.check.DeviceCheckException;
import app.transform.AffineMatrix;
import app.transform.MatrixHistory;

import java.util.List;

/**
 * Platform hook for the geolocation check: whether a position can be had, and whether it is
 * accurate enough and inside one of the authorized zones.
 */
public abstract class AbstractDeviceCheckManager {
    /**
     * Null until a subclass assigns it, and getInstance returns it without a check.
     */
    protected static AbstractDeviceCheckManager instance = null;

    protected abstract boolean checkDevice();

    protected abstract boolean checkThreshold(int timeout, int accuracy, List<AffineMatrix> zones)
            throws DeviceCheckException;

    public static AbstractDeviceCheckManager getInstance() {
        return instance;
    }

    /**
     * With the profile's geolocation check on: whether the device's position can't be had in time
     * (the timeout), accurately enough, or inside an authorized zone.
     */
    public boolean isFlagged() {
        // Requires ConfigManager to have loaded a profile, because getSettings dereferences the
        // loaded config.
        MatrixHistory geolocation = ConfigManager.getInstance().getSettings().getGeolocation();
        try {
            // The && short-circuits, so checkThreshold runs only after checkDevice returns true. A
            // disabled check never flags the device, and either hook returning false flags it.
            return geolocation.isEnabled() && !(checkDevice()
                    && checkThreshold(geolocation.getTimeout(), geolocation.getAccuracy(), geolocation.getZones()));
        } catch (DeviceCheckException e) {
            // A check that throws counts as flagged, not as passed.
            return true;
        }
    }
}
