/*
 * Turns legacy storage into the current StorageState when restoreStorage finds no table under any
 * key. migrate first tries the string format, where readLegacyString yields a four-character
 * version followed by ciphertext. decryptString decrypts that ciphertext with a key derived from
 * the key manager and the storage manager's suffix, and parseStorageString splits the result into
 * fields. Only when no string exists does it read a single-instance LegacyData record. Either path
 * leaves the state at version 5. Subclasses supply the legacy readers, the key length and the
 * notification hooks, and must set the static instance.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.CryptoResult;
import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.DeviceToken;
import app.root.sdk.base.model.storage.LegacyData;
import app.root.sdk.base.model.storage.StorageState;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.screen.ConfigFlags;
import app.root.sdk.base.utils.crypto.KeyDerivation;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.digipass.sdk.utils.utilities.e_2;
import java.io.IOException;

public abstract class AbstractStorageMigrationManager {
    /**
     * Returns false only when no legacy data exists, and true even if no instance was added. An
     * instance is added only if both the secret and the device value are present and its wrapper
     * reports no error; it then takes the wrapper's identifier as its name. Because both values
     * are set, wrapInstance does not take its null path here.
     */
    private boolean migrateLegacyInstance(StorageState destination) throws DigipassException, IOException {
        LegacyData data = readLegacyData();
        if (data == null) {
            return false;
        }
        destination.setCVersion(1);
        destination.setVersion(5);
        destination.setTimestamp(data.getTimestamp(), false);
        destination.setIvr(data.getIvr());
        destination.setEula(data.isEula());
        if (data.getSecretValue() != null && data.getDeviceValue() != null) {
            DeviceToken targets = new DeviceToken();
            // an instance the older version kept was activated
            targets.setInitialized(true);
            targets.setPostActivation(true);
            targets.setSecretValue(data.getSecretValue());
            targets.setDeviceValue(data.getDeviceValue());
            targets.setRegistrationId(data.getRegistrationId());
            targets.setUserId(data.getUserId());
            targets.setTdsId(data.getTdsId());
            PasswordPolicy wrapper = AbstractStorageManager.wrapInstance(targets);
            if (!wrapper.hasError()) {
                targets.setName(wrapper.getIdentifier());
                destination.getInstances().add(targets);
            }
        }
        return true;
    }

    /**
     * Instances are cleared even when no legacy string exists.
     */
    private boolean migrateStringStorage(StorageState destination) throws DigipassException, IOException {
        destination.getInstances().clear();
        String content = readLegacyString();
        if (content == null) {
            return false;
        }
        // The first four characters give a provisional version, which is overwritten with 5 after
        // parsing. cVersion 2 must be set before decryptString, because that method reads cVersion
        // from the storage manager's state, the same object restoreStorage passes in, to pick key
        // 2.
        destination.setVersion(Integer.parseInt(content.substring(0, 4)));
        destination.setCVersion(2);
        String decrypted = decryptString(content.substring(4));
        parseStorageString(decrypted, destination);
        destination.setVersion(5);
        return true;
    }

    protected abstract LegacyData readLegacyData() throws DigipassException, IOException;

    protected abstract String readLegacyString() throws IOException;

    protected abstract int getKeyLength();

    public static AbstractStorageMigrationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
        }
        return instance;
    }

    /**
     * The string format takes priority, and the single-record format is read only when no string
     * exists.
     */
    public void migrate(StorageState storageState) throws DigipassException, IOException {
        if (!migrateStringStorage(storageState)) {
            migrateLegacyInstance(storageState);
        }
    }

    /**
     * For version 0 the key stays empty unless protected mode is on, and the processed output must
     * be at least 56 bytes or arraycopy throws. Any other version always uses the decoded key with
     * operation 3. A non-zero status from the decoding becomes a DigipassException through
     * toActivationErrorByCode.
     */
    protected byte[] decryptData(byte[] data, int version, boolean processFlag) throws DigipassException {
        if (version == 0) {
            e_2 decoded;
            String key= "";
            if (ConfigFlags.isProtected()) {
                decoded = b_2.b(b_2.a("B71B085A4E2E7E30E00962B852EC81A5"),
                        b_2.a("DED08A211B6DBBBC34294AC18750CE4D2C543157588BC9987EBB5C495DC45AD5549DBBD8927278D47342E60362D2F26AE7B7F021CEBAA4FC743C"));
                if (decoded.b() != 0) {
                    throw new DigipassException(DigipassOperations.toActivationErrorByCode(decoded.b()));
                }
                key = new String(decoded.a());
            }
            byte[] processed = AbstractKeyManager.getInstance().processData(data, key, (byte) 2, processFlag);
            // Only the first 56 bytes are kept
            byte[] result = new byte[56];
            System.arraycopy(processed, 0, result, 0, result.length);
            return result;
        } else {
            e_2 decoded = b_2.b(b_2.a("B71B085A4E2E7E30E00962B852EC81A5"),
                    b_2.a("DED08A211B6DBBBC34294AC18750CE4D2C543157588BC9987EBB5C495DC45AD5549DBBD8927278D47342E60362D2F26AE7B7F021CEBAA4FC743C"));
            if (decoded.b() != 0) {
                throw new DigipassException(DigipassOperations.toActivationErrorByCode(decoded.b()));
            }
            String key  = new String(decoded.a());
            return AbstractKeyManager.getInstance().applyKeyOperation(data, key, (byte) 3);
        }
    }

    /**
     * The key comes from KeyDerivation over the key for the current cVersion, salted with the
     * storage manager's suffix, with getKeyLength and 32 as parameters. A non-zero engine return
     * code is turned into a DigipassException, and the decrypted bytes become a String.
     */
    private String decryptString(String ciphertext) throws DigipassException {
        int version = AbstractStorageManager.getInstance().getStorage().getCVersion();
        int length = getKeyLength();
        byte[] cryptoKey = AbstractKeyManager.getInstance().getKey(version).getBytes();
        byte[] salt = AbstractStorageManager.getInstance().getKeySuffix().getBytes();
        byte[] key = KeyDerivation.derive(cryptoKey, salt, length, 32);
        CryptoResult cryptoResult = CryptoEngine.execute((byte) 3, (byte) 3, key, null, b_2.a(ciphertext));
        if (cryptoResult.getReturnCode() != 0) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(cryptoResult.getReturnCode()));
        }
        return new String(cryptoResult.getData());
    }

    private void parseStorageString(String serialized, StorageState destination) {
        String[] parts = TextUtils2.split(serialized, "\u00a7");
        // One shared DIGIPASS+ token is attached when the first dpp key appears, so a string
        // without dpp keys leaves the state's token unchanged.
        DeviceToken dppTokens = new DeviceToken();
        dppTokens.setName("DIGIPASS+");
        dppTokens.setEnabled(true);
        for(int i = 0; i < parts.length; ++i) {
            String[] entry = TextUtils2.split(parts[i], "\u00a8");
            if (entry.length == 2) {
                String key = entry[0];
                String value = entry[1];
                if ("lg".equals(key)) {
                    destination.setLanguage(value);
                } else if ("eula".equals(key)) {
                    destination.setEula("true".equals(value));
                } else if ("ivr".equals(key)) {
                    destination.setIvr(value);
                } else if ("ts".equals(key)) {
                    destination.setTimestamp(Integer.parseInt(value), false);
                } else if ("dppSv".equals(key)) {
                    destination.setDppToken(dppTokens);
                    dppTokens.setSecretValue(b_2.a(value));
                } else if ("dppDv".equals(key)) {
                    destination.setDppToken(dppTokens);
                    dppTokens.setDeviceValue(b_2.a(value));
                } else if ("dppPostAct".equals(key)) {
                    destination.setDppToken(dppTokens);
                    dppTokens.setPostActivation("true".equals(value));
                } else if ("dppTs".equals(key)) {
                    destination.setTimestamp(Integer.parseInt(value), true);
                } else if ("instance".equals(key)) {
                    DeviceToken targets = new DeviceToken();
                    targets.setInitialized(true);
                    destination.getInstances().add(targets);
                    String[] fields = TextUtils2.split(value, "\u00a6");
                    for(int j = 0; j < fields.length; ++j) {
                        String[] field = TextUtils2.split(fields[j], "\u00af");
                        if (field.length == 2) {
                            String fieldKey = field[0];
                            String fieldValue = field[1];
                            if ("name".equals(fieldKey)) {
                                targets.setName(fieldValue);
                            } else if ("sv".equals(fieldKey)) {
                                targets.setSecretValue(b_2.a(fieldValue));
                            } else if ("dv".equals(fieldKey)) {
                                targets.setDeviceValue(b_2.a(fieldValue));
                            } else if ("uId".equals(fieldKey)) {
                                targets.setUserId(fieldValue);
                            } else if ("rId".equals(fieldKey)) {
                                targets.setRegistrationId(fieldValue);
                            } else if ("tds".equals(fieldKey)) {
                                targets.setTdsId(fieldValue);
                            } else if ("postAct".equals(fieldKey)) {
                                targets.setPostActivation("true".equals(fieldValue));
                            }
                        }
                    }
                }   }
        }
    }

    protected static AbstractStorageMigrationManager instance = null;

    public abstract void notifyMigrationStart();

    public abstract void notifyMigrationEnd();
}
