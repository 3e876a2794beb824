/*
 * Offers a decrypt call that never reads its key argument; a null hidden string comes back null.
 */
package app.crypto;

/**
 * Holder of the app's hidden strings: the value is handed back as it is, nothing decodes it.
 */
public final class EncryptedStringHelper {
    private EncryptedStringHelper() {
    }

    public static String decrypt(String key, String hidden) {
        return hidden;
    }
}
