package app.security.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageMigrationManager;

import app.root.sdk.base.model.storage.LegacyData;

/**
 * The platform migration manager: reads what older versions of the app kept in their preferences
 * ("dfm"): the encrypted state string under "storage", or one instance field by field.
 */
public class LegacyStorageReader extends AbstractStorageMigrationManager {
    private final SharedPreferences preferences;

    public LegacyStorageReader(Context context) {
        preferences = context.getSharedPreferences("dfm", Context.MODE_PRIVATE);
    }

    public static void install(Context context) {
        instance = new LegacyStorageReader(context);
    }

    /**
     * The instance's vectors were kept encrypted (Base64), under the key of the storage version
     * ("version": 0 for the first, fixed 56-byte vectors); the other fields are plain.
     */
    @Override
    protected LegacyData readLegacyData() {
        if (!preferences.contains("sv")) {
            return null;
        }
        int version = preferences.getInt("version", 0);
        return new LegacyData(preferences.getInt("ts", 0), preferences.getString("ivr", null),
                preferences.getBoolean("eula", false), decrypted("sv", version), decrypted("dv", version),
                preferences.getString("rId", null), preferences.getString("uId", null),
                preferences.getString("tds", null));
    }

    private byte[] decrypted(String key, int version) {
        String value = preferences.getString(key, null);
        return value == null ? null : decryptData(Base64.decode(value, Base64.NO_WRAP), version, false);
    }

    @Override
    protected String readLegacyString() {
        return preferences.getString("storage", null);
    }

    @Override
    protected int getKeyLength() {
        return new SecretProvider().getKeyLength();
    }

    @Override
    public void notifyMigrationStart() {
        Log.i("LegacyStorageReader", "Storage migration started");
    }

    @Override
    public void notifyMigrationEnd() {
        Log.i("LegacyStorageReader", "Storage migration ended");
    }
}
