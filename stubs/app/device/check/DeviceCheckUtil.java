/*
 * Stand-in for the location service (a device that can't be had here): reads the last known
 * position of Android's LocationManager and tests it against the authorized zones.
 */
package app.device.check;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public final class DeviceCheckUtil {
    private DeviceCheckUtil() {
    }

    /**
     * Whether a position can be had at all.
     */
    public static boolean isDeviceSafe(Context context) {
        return lastLocation(context) != null;
    }

    /**
     * The last known position; the timeout given by the profile is not waited for here.
     */
    public static ThresholdResult evaluateThreshold(int timeout, Context context, double accuracy)
            throws DeviceCheckException {
        Location location = lastLocation(context);
        if (location == null) {
            throw new DeviceCheckException("No position");
        }
        return new ThresholdResult(location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    public static boolean passesChecks(ThresholdResult position, List<DeviceRecord> zones) throws DeviceCheckException {
        for (DeviceRecord zone : zones) {
            if (position.latitude >= zone.south && position.latitude <= zone.north
                    && position.longitude >= zone.west && position.longitude <= zone.east) {
                return true;
            }
        }
        return false;
    }

    private static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
