/*
 * Keeps the SDK's in-memory StorageState in a flat key/value table that subclasses provide through
 * the abstract read, write and remove primitives. The state holds a list of DeviceToken instances,
 * an optional DIGIPASS+ token and app-wide settings. restoreStorage clears the instances, reads
 * the table and loads it with loadFromTable. When the table is empty and the configuration is
 * enabled, it tries the "dfms48" and "dfms" key entries in turn, then falls back to
 * AbstractStorageMigrationManager, and each of these paths rewrites the state with backupStorage.
 * saveToTable writes values as strings under fixed keys and per-instance "instance<i>" prefixes,
 * which loadFromTable reads back; a subclass must set the static instance before getInstance is
 * called.
 */
package com.cyvevex.dp4mobile.common.managers;

import sdk.core.common.base.context.SdkContext;
import app.root.sdk.base.model.storage.DeviceToken;
import app.root.sdk.base.model.storage.StorageState;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.core.client.base.errors.DigipassException;
import app.root.crypto.engine.store.errors.StorageException;
import app.screen.ConfigFlags;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import java.util.Hashtable;
import java.util.List;

public abstract class AbstractStorageManager {
    /**
     * If the token is null or lacks a secret or device value, this falls back to the
     * configuration's default domain, and it returns null only when that default domain is null
     * too; otherwise it wraps the token itself.
     */
    public static PasswordPolicy wrapInstance(DeviceToken targets) {
        if (targets == null || targets.getSecretValue() == null || targets.getDeviceValue() == null) {
            String defaultDomain = SdkContext.getInstance().getConfiguration().getDefaultDomain();
            return defaultDomain != null ? new PasswordPolicy(b_2.a(defaultDomain)) : null;
        }
        return new PasswordPolicy(targets);
    }

    /**
     * A missing key reads as 0, while a stored non-numeric string makes parseInt throw, which
     * restoreStorage reports through handleStorageError; values are expected as Strings because
     * saveToTable writes numbers as text.
     */
    private int getIntValue(Hashtable<String, Object> storage, String key) {
        String text = (String) storage.get(key);
        if (text == null) {
            text = "0";
        }
        return Integer.parseInt(text);
    }

    private String getStringValue(Hashtable<String, Object> storage, String key) {
        return (String) storage.get(key);
    }

    private byte[] getBytesValue(Hashtable<String, Object> storage, String key) {
        return (byte[]) storage.get(key);
    }

    /**
     * A null value removes the key rather than writing it, so a field cleared in memory does not
     * leave its earlier bytes in the table.
     */
    private void putNonNullBytes(String key, byte[] value) {
        if (value != null) {
            putBytes(key, value);
        } else {
            removeEntry(key);
        }
    }

    /**
     * Only the exact String "true" reads as true; a missing key or any other value, such as a
     * Boolean object, reads as false.
     */
    private boolean getBooleanValue(Hashtable<String, Object> storage, String key) {
        Object instance = storage.get(key);
        return "true".equals(instance);
    }

    /**
     * When the mode is enabled and the session device has no token, the first stored instance is
     * used if there is one; in every case the choice, possibly null, goes through wrapInstance and
     * its default-domain fallback.
     */
    public static PasswordPolicy getActiveInstance() {
        DeviceToken selectedTargets = null;
        if (ConfigFlags.isModeEnabled()) {
            selectedTargets = DeviceSession.getDevice().getToken();
            if (selectedTargets == null) {
                if (getInstance().getStorage().getInstances().size() > 0) {
                    selectedTargets = getInstance().getStorage().getInstances().get(0);
                }
            }
        } else {
            selectedTargets = DeviceSession.getDevice().getToken();
        }
        return wrapInstance(selectedTargets);
    }

    /**
     * Throws until a subclass has assigned the static instance field.
     */
    public static AbstractStorageManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractStorageManager not initialized");
        }
        return instance;
    }

    /**
     * Counts down because saveInstance may call removeInstance; if that shrinks this list, the
     * lower indices still to visit stay valid. The DIGIPASS+ token is checked last and separately,
     * since it is not part of the list.
     */
    public void saveAll() {
        for (int i = getStorage().getInstances().size() - 1; i >= 0; --i) {
            saveInstance(getStorage().getInstances().get(i));
        }
        if (getStorage().getDppToken() != null) {
            saveInstance(getStorage().getDppToken());
        }
    }

    public StorageState getStorage() {
        return this.storage;
    }

    public void restoreStorage() {
        try {
            this.getStorage().getInstances().clear();
            // The version-5 key is key 5 from the key manager plus the subclass suffix; each
            // fallback below stores it under "dfms4142" again after reading older data.
            String v5Key = AbstractKeyManager.getInstance().getKey(5) + getKeySuffix();
            putString("dfms4142", v5Key);
            Hashtable<String, Object> storage = readTable();
            if (!storage.isEmpty()) {
                loadFromTable(storage, this.getStorage());
            } else if (SdkContext.getInstance().getConfiguration().isEnabled()) {
                String v4Key = AbstractKeyManager.getInstance().getKey(4);
                if (v4Key != null) {
                    // If key 4 is null, no second read happens, the table stays empty and control
                    // moves on to the key-3 attempt.
                    putString("dfms48", v4Key + getKeySuffix());
                    storage = readTable();
                }
                if (!storage.isEmpty()) {
                    this.loadFromTable(storage, this.getStorage());
                    StorageState storageState = this.getStorage();
                    // Data read under an older key is marked version 5, written back with
                    // backupStorage, and then the old key entry is removed so the next start finds
                    // the version-5 table first.
                    int version = 5;
                    storageState.setVersion(version);
                    this.putString("dfms4142", v5Key);
                    this.backupStorage();
                    this.removeKey("dfms48");
                } else {
                    String v6Key = AbstractKeyManager.getInstance().getKey(3);
                    if (v6Key != null) {
                        this.putString("dfms", v6Key + getKeySuffix());
                        storage = this.readTable();
                    }
                    if (!storage.isEmpty()) {
                        this.loadFromTable(storage, this.getStorage());
                        StorageState storageState = this.getStorage();
                        int version = 5;
                        storageState.setVersion(version);
                        this.putString("dfms4142", v5Key);
                        this.backupStorage();
                        this.removeKey("dfms");
                    } else {
                        // With no table under any key, the migration manager fills the state from
                        // legacy formats, and the result is saved before the two notification
                        // hooks are called back to back.
                        AbstractStorageMigrationManager.getInstance().migrate(this.getStorage());
                        StorageState storageState = this.getStorage();
                        int version = 5;
                        storageState.setVersion(version);
                        this.putString("dfms4142", v5Key);
                        this.backupStorage();
                        AbstractStorageMigrationManager.getInstance().notifyMigrationStart();
                        AbstractStorageMigrationManager.getInstance().notifyMigrationEnd();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, including a parse error from getIntValue, ends the restore,
            // leaving the state partly loaded.
            handleStorageError(e);
        }
    }

    /**
     * saveToTable writes every field before writeKey stores the version-5 key, and errors go
     * through handleStorageError.
     */
    public void backupStorage() {
        try {
            String key = AbstractKeyManager.getInstance().getKey(5) + getKeySuffix();
            saveToTable(this.getStorage());
            writeKey(key);
        } catch (Exception e) {
            handleStorageError(e);
        }
    }

    /**
     * Compares the identifier of each instance's PasswordPolicy wrapper and stops at the first
     * match; returns null if none match, and identifier must not be null.
     */
    protected static DeviceToken findInstanceById(String identifier) {
        DeviceToken targets = null;
        List<DeviceToken> list = getInstance().getStorage().getInstances();
        for (int i = 0; targets == null && i < list.size(); ++i) {
            PasswordPolicy wrapper = wrapInstance(list.get(i));
            if (wrapper != null && identifier.equals(wrapper.getIdentifier())) {
                targets = list.get(i);
            }
        }
        return targets;
    }

    private void loadFromTable(Hashtable<String, Object> storage, StorageState destination) {
        destination.setVersion(getIntValue(storage, "v"));
        destination.setCVersion(getIntValue(storage, "cVersion"));
        destination.setLanguage(getStringValue(storage, "lg"));
        destination.setEula(getBooleanValue(storage, "eula"));
        destination.setTimestamp(getIntValue(storage, "ts"), false);
        destination.setIvr(getStringValue(storage, "ivr"));
        String tdsId = getStringValue(storage, "notifTdsId");
        // The presence of "notifTdsId" chooses between the TDS form and the challenge form of the
        // pending notification.
        if (tdsId != null) {
            destination.setNotificationTds(getStringValue(storage, "notifSN"),
                    getStringValue(storage, "notifTdsId"));
        } else {
            destination.setNotificationChallenge(getStringValue(storage, "notifSN"),
                    getStringValue(storage, "notifChal"), getStringValue(storage, "notifSaId"));
        }
        int n;
        // The DIGIPASS+ token is rebuilt only if "dppSv" exists and "dppPostAct" reads "true";
        // saveToTable writes "false" there when dppEnabled is set, so such a token is not
        // restored.
        if (storage.containsKey("dppSv") && getBooleanValue(storage, "dppPostAct")) {
            DeviceToken targets2 = getOrCreateInstance();
            targets2.setSecretValue(getBytesValue(storage, "dppSv"));
            targets2.setDeviceValue(getBytesValue(storage, "dppDv"));
            targets2.setPostActivation(getBooleanValue(storage, "dppPostAct"));
            destination.setTimestamp(getIntValue(storage, "dppTs"), true);
        }
        // "instCnt" bounds the prefixes read; uninitialized or unnamed entries are skipped, so the
        // list can shrink and be re-indexed, e.g. instCnt 3 with instance1 uninitialized loads
        // instance0 and instance2, which the next save writes as instance0 and instance1.
        n = getIntValue(storage, "instCnt");
        for (int i = 0; i < n; ++i) {
            DeviceToken targets2 = new DeviceToken();
            String prefix = "instance" + i;
            targets2.setInitialized(getBooleanValue(storage, prefix + "initialized"));
            if (targets2.isInitialized()) {
                targets2.setName(getStringValue(storage, prefix + "name"));
                targets2.setSecretValue(getBytesValue(storage, prefix + "sv"));
                targets2.setDeviceValue(getBytesValue(storage, prefix + "dv"));
                targets2.setUserId(getStringValue(storage, prefix + "uId"));
                targets2.setRegistrationId(getStringValue(storage, prefix + "rId"));
                targets2.setTdsId(getStringValue(storage, prefix + "tds"));
                targets2.setPostActivation(getBooleanValue(storage, prefix + "postAct"));
                targets2.setBiometricUsed(getBooleanValue(storage, prefix + "biometricUsed"));
                targets2.setBiometricAsked(getBooleanValue(storage, prefix + "biometricAsked"));
                targets2.setNotifId(getStringValue(storage, prefix + "notifId"));
                targets2.setPwdFormat(getIntValue(storage, prefix + "pwdFrmt"));
                int fingerprintVersion = getIntValue(storage, prefix + "fingerprintVersion");
                // A stored or missing value of 0 becomes fingerprint version 3.
                if (fingerprintVersion == 0) {
                    fingerprintVersion = 3;
                }
                targets2.setFingerprintVersion(fingerprintVersion);
                if (targets2.getName() == null) continue;
                destination.addInstance(targets2);
            }
        }
    }

    /**
     * Creates the DIGIPASS+ token lazily, named and enabled, and stores it in the state so later
     * calls return the same object.
     */
    public DeviceToken getOrCreateInstance() {
        if (getStorage().getDppToken() == null) {
            DeviceToken targets = new DeviceToken();
            targets.setName("DIGIPASS+");
            targets.setEnabled(true);
            getStorage().setDppToken(targets);
        }
        return getStorage().getDppToken();
    }

    /**
     * The write is skipped when b_2.e(value) holds, and any earlier entry under the key is
     * removed, so no other instance's value is left under it.
     */
    private void putNonEmpty(String key, String value) {
        if (!b_2.e(value))
        {
            putStringValue(key, value);
        }
        else
        {
            removeEntry(key);
        }
    }

    private void saveToTable(StorageState source) {
        int i;
        putNonEmpty("v", source.getVersion() + "");
        putNonEmpty("cVersion", source.getCVersion() + "");
        putNonEmpty("instCnt", source.getInstances().size() + "");
        putNonEmpty("lg", source.getLanguage());
        putNonEmpty("eula", source.isEula() + "");
        putNonEmpty("ts", source.getTimestamp(false) + "");
        putNonEmpty("ivr", source.getIvr());
        // A set notification-active flag works as a one-shot wipe: the flag is cleared and all
        // four notification keys are removed instead of written.
        if (source.isNotificationActive()) {
            source.setNotificationActive(false);
            removeEntry("notifSN");
            removeEntry("notifTdsId");
            removeEntry("notifSaId");
            removeEntry("notifChal");
        } else {
            putNonEmpty("notifTdsId", source.getNotificationTds());
            putNonEmpty("notifSN", source.getNotificationSn());
            putNonEmpty("notifSaId", source.getNotificationSaId());
            putNonEmpty("notifChal", source.getNotificationChallenge());
        }
        // dppEnabled is also one-shot: it writes "dppPostAct" as "false", which makes the next
        // load skip the DIGIPASS+ token, and resets the flag.
        if (source.isDppEnabled()) {
            putNonEmpty("dppPostAct", "false");
            source.setDppEnabled(false);
        } else if (source.getDppToken() != null) {
            DeviceToken targets = source.getDppToken();
            putNonNullBytes("dppSv", targets.getSecretValue());
            putNonNullBytes("dppDv", targets.getDeviceValue());
            putNonEmpty("dppPostAct", targets.isPostActivation() + "");
            putNonEmpty("dppTs", source.getTimestamp(true) + "");
        }
        // "instCnt" counts every instance, yet an unnamed one gets only its "initialized" key;
        // keys left over from an earlier, longer list stay in the table but are ignored on load
        // because instCnt bounds the loop.
        for (i = 0; i < source.getInstances().size(); ++i) {
            DeviceToken targets = source.getInstances().get(i);
            String prefix = "instance" + i;
            putNonEmpty(prefix + "initialized", targets.isInitialized() + "");
            if (targets.getName() == null) continue;
            putNonEmpty(prefix + "name", targets.getName());
            putNonNullBytes(prefix + "sv", targets.getSecretValue());
            putNonNullBytes(prefix + "dv", targets.getDeviceValue());
            putNonEmpty(prefix + "uId", targets.getUserId());
            putNonEmpty(prefix + "rId", targets.getRegistrationId());
            putNonEmpty(prefix + "tds", targets.getTdsId());
            putNonEmpty(prefix + "postAct", targets.isPostActivation() + "");
            putNonEmpty(prefix + "biometricUsed", targets.isBiometricUsed() + "");
            putNonEmpty(prefix + "biometricAsked", targets.isBiometricAsked() + "");
            putNonEmpty(prefix + "notifId", targets.getNotifId());
            putNonEmpty(prefix + "pwdFrmt", targets.getPwdFormat() + "");
            putNonEmpty(prefix + "fingerprintVersion", targets.getFingerprintVersion() + "");
        }
    }

    /**
     * The message's "%_ErrorCode_%" placeholder becomes -100 and the DigipassException leaves
     * unchecked through sneakyThrow; when no SdkContext exists the error is dropped and the caller
     * carries on.
     */
    private void handleStorageError(Exception cause) {
        if (SdkContext.getInstance() != null) {
            String errorMessage = SdkContext.getInstance().getConfiguration().getMessage("InternalError").getText();
            errorMessage = TextUtils2.replacePlaceholder(errorMessage, "%_ErrorCode_%", "-100");
            throw sneakyThrow(new DigipassException("InternalError", errorMessage, cause));
        }
    }

    /**
     * The instance is removed and storage rewritten if it is not post-activated, if it is unlocked
     * with a supported wrapper outside protected mode, if the wrapper is null, in error or
     * blocked, or if any check throws; otherwise nothing is written.
     */
    private void saveInstance(DeviceToken targets) {
        try {
            if (!targets.isPostActivation()) {
                this.getStorage().removeInstance(targets);
                this.backupStorage();
                return;
            }
            PasswordPolicy wrapper = wrapInstance(targets);
            if (!targets.isLocked() && wrapper != null && wrapper.isSupported() && !ConfigFlags.isProtected()) {
                this.getStorage().removeInstance(targets);
                this.backupStorage();
                return;
            }
            if (wrapper == null || wrapper.hasError() || wrapper.isBlocked()) {
                this.getStorage().removeInstance(targets);
                this.backupStorage();
            }
        } catch (Exception unused) {
            this.getStorage().removeInstance(targets);
            this.backupStorage();
        }
    }

    protected abstract Hashtable<String, Object> readTable() throws StorageException;

    protected abstract void writeKey(String key);

    protected abstract String getKeySuffix();

    protected abstract void removeKey(String key);

    protected abstract void putString(String key, String value);

    protected abstract void putBytes(String key, byte[] value);

    protected abstract void removeEntry(String key);

    protected abstract void putStringValue(String key, String value);

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Assigned by a subclass; getInstance throws until then.
     */
    protected static AbstractStorageManager instance = null;
    private final StorageState storage = new StorageState();
}
