/*
 * Part of the stand-in for the device serial library: which device values make the serial.
 */
package app.device.serial;

import android.content.Context;

public class SerialConfig {
    final String params;
    final Context context;
    boolean useSerialNumber = true;
    boolean useDeviceId;

    public SerialConfig(String params, Context context) {
        this.params = params;
        this.context = context;
    }

    public void setUseSerialNumber(boolean useSerialNumber) {
        this.useSerialNumber = useSerialNumber;
    }

    public void setUseDeviceId(boolean useDeviceId) {
        this.useDeviceId = useDeviceId;
    }
}
