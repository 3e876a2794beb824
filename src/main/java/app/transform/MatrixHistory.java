package app.transform;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile's geolocation check: starts disabled, with timeout 10, accuracy 1000 and no authorized
 * zone.
 */
public class MatrixHistory {
    private List<AffineMatrix> zones;
    private int accuracy;
    private boolean enabled;
    private int timeout;

    public MatrixHistory() {
        enabled = false;
        timeout = 10;
        accuracy = 1000;
        zones = new ArrayList<AffineMatrix>();


    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public int getAccuracy() {
        return accuracy;
    }

    /**
     * Returns the live list, so changes made by callers alter these settings.
     */
    public List<AffineMatrix> getZones() {
        return zones;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy=accuracy;
    }
}
