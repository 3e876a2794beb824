/*
 * Stores the state table as one Java-serialized, Base64-encoded entry inside SecureStorage.
 * putString names the storage and its key, and must run before readTable or writeKey. putBytes,
 * putStringValue and removeEntry change only the in-memory table; nothing reaches the file until
 * writeKey writes the whole table under a key. install puts a new manager into the shared instance
 * field.
 */
package app.security.client;

import android.content.Context;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;

import app.device.storage.SecureStorage;
import app.root.crypto.engine.store.errors.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Hashtable;

/**
 * The platform storage manager: the state table lives in an encrypted file of the app's private
 * folder, one file per key entry ("dfms4142" now, "dfms48" and "dfms" before), opened with the key
 * last given for that entry.
 */
public class FileStorageManager extends AbstractStorageManager {
    /**
     * Passed to both open and save, so a file is always read with the round count it was written
     * with.
     */
    private static final int ITERATIONS = 320;
    private static final String TABLE = "table";
    private final Context context;
    private final Hashtable<String, Object> table = new Hashtable<>();
    private String keyName;
    private String keyValue;

    public FileStorageManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new FileStorageManager(context);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Hashtable<String, Object> readTable() throws StorageException {
        // Cleared first, so a failed read leaves an empty table rather than old entries.
        table.clear();
        try {
            String data = SecureStorage.open(keyName, keyValue, ITERATIONS, context).read(TABLE);
            // No stored entry returns an empty table. Any failure, such as a wrong key or damaged
            // data, becomes a StorageException naming the entry.
            if (data != null) {
                table.putAll((Hashtable<String, Object>) new ObjectInputStream(
                        new ByteArrayInputStream(Base64.getDecoder().decode(data))).readObject());
            }
        } catch (Exception e) {
            throw new StorageException("Unable to read the storage " + keyName, e);
        }
        // Returns a copy, so the caller's changes don't reach the table until they come back
        // through putBytes or putStringValue.
        return new Hashtable<>(table);
    }

    @Override
    protected void writeKey(String key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(table);
            out.close();
            // Opens the storage with the new key, so writing the table also re-keys the file.
            SecureStorage storage = SecureStorage.open(keyName, key, ITERATIONS, context);
            storage.write(TABLE, Base64.getEncoder().encodeToString(bytes.toByteArray()));
            storage.save(key, ITERATIONS, context);
            // Recorded only after save succeeds, so a failed write leaves the old key for the next
            // read.
            keyValue = key;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to write the storage " + keyName, e);
        }
    }

    @Override
    protected String getKeySuffix() {
        return context.getPackageName();
    }

    @Override
    protected void removeKey(String key) {
        try {
            // Deletes the stored file for that key. The device storage's own exception is rethrown
            // unchecked; it is a different class from the engine's StorageException, hence the
            // full name.
            SecureStorage.delete(key, context);
        } catch (app.device.storage.StorageException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void putString(String key, String value) {
        // Only records the storage name and its key; nothing is read or written here.
        keyName = key;
        keyValue = value;
    }

    @Override
    protected void putBytes(String key, byte[] value) {
        table.put(key, value);
    }

    @Override
    protected void removeEntry(String key) {
        table.remove(key);
    }

    @Override
    protected void putStringValue(String key, String value) {
        table.put(key, value);
    }
}
