/*
 * Static helpers for character-class checks on strings, hex conversion through HexUtils, and
 * decryption through SdkUtils, with the results wrapped in e_2 as data plus a return code. The
 * pattern checks all return false for null and true for the empty string. Overloads share short
 * names, so the argument types choose the method: b(String) checks characters while b(byte[])
 * encodes hex.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Utilities of the SDK. The hidden-constant operations (g, the key unwrap a and the constant
 * decryption b) hand their argument back unchanged: nothing here decodes them.
 */
public final class b_2 {
    private b_2() {
    }

    /**
     * Null or empty.
     */
    public static boolean e(String s) {
        return HexUtils.isEmpty(s);
    }

    /**
     * Decimal digits only.
     */
    public static boolean c(String s) {
        // The pattern uses *, so an empty string matches and the result is true; null is caught
        // before matches is reached.
        return s != null && s.matches("[0-9]*");
    }

    /**
     * Letters and digits only.
     */
    public static boolean b(String s) {
        return s != null && s.matches("[A-Za-z0-9]*");
    }

    /**
     * Hex digits only, the strict form of an activation code.
     */
    public static boolean d(String s) {
        return s != null && s.matches("[0-9A-Fa-f]*");
    }

    public static byte[] a(String hex) {
        return HexUtils.toBytes(hex);
    }

    public static String b(byte[] data) {
        return HexUtils.toHex(data);
    }

    public static String g(String hidden) {
        return hidden;
    }

    public static e_2 a(byte[] key, byte[] data) {
        return new e_2(data, 0);
    }

    public static e_2 b(byte[] key, byte[] data) {
        return new e_2(data, 0);
    }

    /**
     * Decrypts data with the given cipher (the ids of SdkUtils).
     */
    public static e_2 b(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        app.core.engine.digipass.results.CryptoResult result = SdkUtils.decrypt(algorithm, mode, key, iv, data);
        // Copies the SdkUtils result into an e_2, so callers read the bytes with a() and the code
        // with b().
        return new e_2(result.getData(), result.getReturnCode());
    }
}
