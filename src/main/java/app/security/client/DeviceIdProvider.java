/*
 * Supplies the key manager with strings derived from the device. The key-part methods build a
 * SerialConfig from a decrypted parameter string and the current activity, choose which hardware
 * identifiers it uses, and read a value through SerialReader. The primary, secondary and tertiary
 * keys depend on whether the READ_PHONE_STATE permission is granted. Every method reads the
 * current activity, so one must be available when it runs.
 */
package app.security.client;

import android.Manifest;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;

import app.crypto.EncryptedStringHelper;
import app.device.serial.SerialConfig;
import app.device.serial.SerialReader;

public class DeviceIdProvider extends AbstractKeyManager{
    public static void install() {
        instance = new DeviceIdProvider();
    }

    @Override
    protected String encodeKeyPart(String type) {
        String params = EncryptedStringHelper.decrypt("BF3E6C7121ADF171581A5C4355A5EFC4",
                "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B");
        SerialConfig config = new SerialConfig(params, DPMobileApplication.getCurrentActivity());
        // "device_serial" selects the device id alone; any other value, including null, selects
        // the serial number alone.
        if (type != null && type.equals("device_serial")) { //$NON-NLS-1$
            config.setUseSerialNumber(false);
            config.setUseDeviceId(true);
        } else {
            config.setUseSerialNumber(true);
            config.setUseDeviceId(false);
        }
        return SerialReader.read(config);
    }

    @Override
    protected String decodeKeyPart(String value) {
        String params = EncryptedStringHelper.decrypt("BF3E6C7121ADF171581A5C4355A5EFC4",
                "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B");
        SerialConfig config = new SerialConfig(params, DPMobileApplication.getCurrentActivity());
        // Unlike encodeKeyPart, the serial number stays on in both branches, and "device_serial"
        // only adds the device id. The two methods therefore read differently configured values
        // for the same input.
        config.setUseSerialNumber(true);
        if (value != null && value.equals("device_serial")) { //$NON-NLS-1$
            config.setUseDeviceId(true);
        } else {
            config.setUseDeviceId(false);
        }
        return SerialReader.read(config);
    }

    @Override
    protected String getPrimaryKey() {
        // Without the permission, the key is the Android id alone. With it, the telephony device
        // id is appended directly, with no separator.
        if (DPMobileApplication.getCurrentActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return DPMobileApplication.getAndroidId();
        } else {
            return new StringBuffer().append(DPMobileApplication.getAndroidId()).append(DPMobileApplication.getTelephonyDeviceId()).toString();
        }
    }

    @Override
    protected String getSecondaryKey() {
        // Without the permission there is no secondary key, so getTertiaryKey also returns null.
        if (DPMobileApplication.getCurrentActivity().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            String params = EncryptedStringHelper.decrypt("BF3E6C7121ADF171581A5C4355A5EFC4",
                    "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B");
            return SerialReader.read(params, DPMobileApplication.getCurrentActivity());
        }
    }

    @Override
    protected String getTertiaryKey() {
        // Always equals getSecondaryKey and is computed again on every call.
        return getSecondaryKey();
    }
}
