/*
 * Turns secret bytes and a salt into a key of a chosen byte length with the platform's
 * PBKDF2WithHmacSHA256 factory.
 */
package app.root.sdk.base.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a key from a secret and a salt (PBKDF2 with HMAC-SHA256).
 */
public final class KeyDerivation {
    private KeyDerivation() {
    }

    /**
     * A key of keyLength bytes, after the given number of rounds.
     */
    public static byte[] derive(byte[] secret, byte[] salt, int rounds, int keyLength) {
        try {
            // ISO-8859-1 maps each byte 0–255 to one char, so the secret reaches the key spec byte
            // for byte; the length is given in bits, so keyLength 32 asks for 256.
            PBEKeySpec spec = new PBEKeySpec(new String(secret, StandardCharsets.ISO_8859_1).toCharArray(), salt,
                    rounds, keyLength * 8);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Checked failures, such as a missing algorithm, are rethrown unchecked, so callers
            // declare no exception.
            throw new IllegalStateException(e);
        }
    }
}
