/*
 * Implements the biometric manager by pairing an activation service with a named secure storage
 * file. Every read, write and delete reopens the storage with a key taken from device serial
 * values that the configured identification method chooses, and writes and deletes save it again
 * with that key. activate starts an asynchronous activation and blocks the calling thread on a
 * lock condition until AuthCallback reports an outcome through onAuthResult. onAuthResult stores
 * the status and message pair that activate returns. Each activate call replaces the shared
 * result, lock and condition fields.
 */
package app.security.client;

import android.content.Context;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;

import app.crypto.EncryptedStringHelper;
import app.device.activation.ActivationException;
import app.device.activation.ActivationListener;
import app.device.activation.ActivationRequests;
import app.device.activation.ActivationService;
import app.device.serial.SerialConfig;
import app.device.serial.SerialConfigException;
import app.device.serial.SerialReader;
import app.device.storage.SecureStorage;
import app.device.storage.StorageException;
import app.core.client.base.errors.DigipassException;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SecureStoreManager extends BiometricManager {

    private final Context context;
    private final AuthCallback authCallback;
    /**
     * Set by the callback and checked in the wait loop. It covers spurious wakeups and a signal
     * that fires before the wait begins.
     */
    private boolean resultReady;
    private Lock lock;
    private Condition condition;
    /**
     * The status and message pair returned by activate. Status 1 with a null message is the
     * default outcome.
     */
    private Map.Entry<Integer, String> result;

    private SecureStoreManager(Context context) {
        this.context = context;
        this.authCallback = new AuthCallback();
    }

    public static void install(Context context) {
        instance = new SecureStoreManager(context);
    }

    @Override
    public boolean isAvailable() {
        try {
            return ActivationService.isAvailable(context);
        } catch (ActivationException exc) {
            return false;
        }
    }

    @Override
    public boolean isReady() {
        return isAvailable();
    }

    @Override
    public boolean isDeviceLocked() {
        // Always reports the device as unlocked.
        return false;
    }

    /**
     * "device_serial" uses the device id alone; anything else, including null, uses the serial
     * number alone. This key is used for every open and save.
     */
    private String readSerialValue() throws SerialConfigException, DigipassException {
        String params = EncryptedStringHelper.decrypt("877324ACA617D0C30D2C2AF3AC3F0763",
                "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");
        String type = ConfigManager.getInstance().getSettings().getDeviceIdentificationMethod();
        SerialConfig config = new SerialConfig(params, context);
        if (type != null && type.equals("device_serial")) {
            config.setUseSerialNumber(false);
            config.setUseDeviceId(true);
        } else {
            config.setUseSerialNumber(true);
            config.setUseDeviceId(false);
        }
        return SerialReader.read(config);
    }

    /**
     * Reads with the plain parameters and no identifier choice, which gives the key that
     * openStorage tries during migration.
     */
    private String readDefaultSerial() throws SerialConfigException, DigipassException {
        String params = EncryptedStringHelper.decrypt("877324ACA617D0C30D2C2AF3AC3F0763",
                "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");
        return SerialReader.read(params, context);
    }

    /**
     * Tries the current key first. On a storage error, when migration is enabled, it reopens with
     * the default key and saves under the current key; otherwise the storage file is deleted, and
     * its values are lost. Returns null when the storage is deleted or the serial cannot be read.
     */
    private SecureStorage openStorage() {
        try {
            // The same name and the number 320 appear in every open, delete and save call, so they
            // must change together.
            return SecureStorage.open("dfmf", readSerialValue(), 320, context);
        } catch (StorageException exc) {
            try {
                // Storage written with the older key: re-open it and save it again with the current key
                if (ConfigManager.getInstance().getSettings().isDeviceIdentificationMigrationEnabled()) {
                    SecureStorage storage = SecureStorage.open("dfmf", readDefaultSerial(), 320, context);
                    persistStorage(storage);
                    return storage;
                }
                SecureStorage.delete("dfmf", context);
            } catch (StorageException | SerialConfigException | DigipassException ignored) {
                // If migration fails too, the storage is deleted as well, and a failed delete is
                // ignored.
                try {
                    SecureStorage.delete("dfmf", context);
                } catch (StorageException ignored2) {
                }
            }
        } catch (SerialConfigException | DigipassException exc) {
            return null;
        }
        return null;
    }

    @Override
    public String readValue(String type) {
        // Returns null if the storage cannot be opened, the type has no value, or the read fails.
        SecureStorage storage = openStorage();
        if (storage == null) {
            return null;
        }
        try {
            return storage.read(type);
        } catch (StorageException ignored) {
            return null;
        }
    }

    @Override
    public boolean isEnrolled() {
        try {
            return ActivationService.isEnrolled(context);
        } catch (ActivationException exc) {
            return false;
        }
    }

    @Override
    public Map.Entry<Integer, String> activate(String userName, int opMode, String activationCode, String code1, String code2, boolean extendedMode) {
        // The default result, status 1 with no message, is returned unchanged when activation is
        // unavailable.
        result = new AbstractMap.SimpleEntry<>(1, null);
        if (!isAvailable()) {
            return result;
        }
        resultReady = false;
        // A new lock and condition are created for each call. onAuthResult signals whichever pair
        // the fields hold when the callback fires.
        lock = new ReentrantLock();
        condition = lock.newCondition();
        boolean locked = false;
        try {
            ActivationRequests.ActivationRequestBuilder builder = new ActivationRequests.ActivationRequestBuilder(context);
            builder.setUserName(userName);
            builder.setActivationCode(activationCode);
            builder.setPassword(code1);
            builder.setExtendedMode(extendedMode);
            if (extendedMode) {
                builder.setExtraCode(code2);
            }
            ActivationService.start(authCallback, DPMobileApplication.getCurrentActivity(), builder.build());
            // The lock is taken after start. If the callback has already fired, resultReady is
            // true and the loop does not wait.
            lock.lock();
            locked = true;
            // Wait until the callback reports a result
            while (!resultReady) {
                condition.await();
            }
        } catch (ActivationException | InterruptedException exc) {
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
        return result;
    }

    @Override
    public void writeValue(String data, String type) {
        SecureStorage storage = openStorage();
        if (storage == null) {
            return;
        }
        try {
            storage.write(type, data);
            // The storage is saved only after a successful write. Failures are dropped, so the
            // caller cannot tell whether the value was stored.
            persistStorage(storage);
        } catch (StorageException ignored) {
        }
    }

    @Override
    public void deleteValue(String type) {
        SecureStorage storage = openStorage();
        if (storage == null) {
            return;
        }
        try {
            storage.remove(type);
            persistStorage(storage);
        } catch (StorageException ignored) {
        }
    }

    /**
     * Saves with the current-method key. If the serial cannot be read or the save fails, nothing
     * is reported.
     */
    private void persistStorage(SecureStorage storage) {
        try {
            String serial = readSerialValue();
            storage.save(serial, 320, context);
        } catch (SerialConfigException | DigipassException | StorageException exc) {
        }
    }

    private void onAuthResult(int status, String value) {
        // result is set before the lock is taken, and the signal then wakes the waiting activate.
        result = new AbstractMap.SimpleEntry<>(status, value);
        lock.lock();
        resultReady = true;
        condition.signal();
        lock.unlock();
    }

    private class AuthCallback implements ActivationListener {
        @Override
        public void onResult(int status, String value) {
        }

        @Override
        public void onError(int code, String message) {
            // Error -5212 keeps its message as the value; any other error gives status 1 with
            // null. The statuses are 0 for complete, 1 for error, 2 for timeout and 3 for aborted.
            if (code == -5212) {
                onAuthResult(1, message);
            } else {
                onAuthResult(1, null);
            }
        }

        @Override
        public void onComplete() {
            onAuthResult(0, null);
        }

        @Override
        public void onAborted() {
            onAuthResult(3, null);
        }

        @Override
        public void onTimeout() {
            onAuthResult(2, null);
        }
    }
}
