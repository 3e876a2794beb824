package com.cyvevex.dp4mobile.common.managers;

import app.device.check.DeviceCheckException;
import app.transform.AffineMatrix;

import java.util.List;

/**
 * Platform hook for the geolocation check: whether a position can be had, and whether it is
 * accurate enough and inside one of the authorized zones.
 */
public abstract class AbstractDeviceCheckManager {
    protected static AbstractDeviceCheckManager instance = null;

    protected abstract boolean checkDevice();

    protected abstract boolean checkThreshold(int index, int threshold, List<AffineMatrix> zones)
            throws DeviceCheckException;
}
