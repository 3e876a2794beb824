/*
 * Stand-in for the device serial library: a device-bound value made of the hardware serial
 * and/or the Android id, and the caller's parameters.
 */
package app.device.serial;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class SerialReader {
    private SerialReader() {
    }

    public static String read(SerialConfig config) throws SerialConfigException {
        StringBuilder serial = new StringBuilder(String.valueOf(config.params));
        if (config.useSerialNumber) {
            serial.append(Build.SERIAL);
        }
        if (config.useDeviceId) {
            serial.append(Settings.Secure.getString(config.context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return serial.toString();
    }

    public static String read(String params, Context context) throws SerialConfigException {
        return read(new SerialConfig(params, context));
    }
}
