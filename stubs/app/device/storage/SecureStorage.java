/*
 * Stand-in for the device's secure storage library: a key/value store kept in one file of the
 * app's private folder, encrypted with AES-GCM under a key derived from a password (PBKDF2).
 * Opening a store that does not exist yet gives an empty one.
 */
package app.device.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorage {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    private final String name;
    private final Properties values;

    private SecureStorage(String name, Properties values) {
        this.name = name;
        this.values = values;
    }

    /**
     * Opens the named store; a wrong password or a damaged file throws.
     */
    public static SecureStorage open(String name, String password, int iterations, Context context)
            throws StorageException {
        File file = file(name, context);
        Properties values = new Properties();
        if (file.exists()) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
                byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
                Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, iterations, salt, iv);
                byte[] plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
                values.load(new StringReader(new String(plain, StandardCharsets.UTF_8)));
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                throw new StorageException("Unable to open the storage " + name, e);
            }
        }
        return new SecureStorage(name, values);
    }

    public static void delete(String name, Context context) throws StorageException {
        File file = file(name, context);
        if (file.exists() && !file.delete()) {
            throw new StorageException("Unable to delete the storage " + name, null);
        }
    }

    public String read(String key) throws StorageException {
        return values.getProperty(key);
    }

    public void write(String key, String value) throws StorageException {
        values.setProperty(key, value);
    }

    public void remove(String key) throws StorageException {
        values.remove(key);
    }

    /**
     * Writes the store to its file, encrypted under the given password.
     */
    public void save(String password, int iterations, Context context) throws StorageException {
        try {
            StringWriter text = new StringWriter();
            values.store(text, null);
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, iterations, salt, iv)
                    .doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[SALT_LENGTH + IV_LENGTH + sealed.length];
            System.arraycopy(salt, 0, data, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, data, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(sealed, 0, data, SALT_LENGTH + IV_LENGTH, sealed.length);
            Files.write(file(name, context).toPath(), data);
        } catch (IOException | GeneralSecurityException e) {
            throw new StorageException("Unable to save the storage " + name, e);
        }
    }

    private static Cipher cipher(int mode, String password, int iterations, byte[] salt, byte[] iv)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static File file(String name, Context context) {
        return new File(context.getFilesDir(), name);
    }
}
