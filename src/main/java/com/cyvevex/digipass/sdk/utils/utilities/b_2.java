package com.cyvevex.digipass.sdk.utils.utilities;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities of the SDK. The hidden-constant operations (g, the key unwrap a and the constant
 * decryption b) hand their argument back unchanged: nothing here decodes them.
 * Cipher ids: algorithm 2 is triple DES and 3 is AES; mode 1 is ECB, 2 CBC and 3 CTR, without
 * padding. Return code 0 is success, -1 a failure.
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
     * Decrypts data with the given cipher; a null iv is all zeros.
     */
    public static e_2 b(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        try {
            String name = algorithm == 2 ? "DESede" : "AES";
            String transformation = name + (mode == 1 ? "/ECB" : mode == 2 ? "/CBC" : "/CTR") + "/NoPadding";
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec secret = new SecretKeySpec(key, name);
            if (mode == 1) {
                cipher.init(Cipher.DECRYPT_MODE, secret);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secret,
                        new IvParameterSpec(iv != null ? iv : new byte[cipher.getBlockSize()]));
            }
            return new e_2(cipher.doFinal(data), 0);
        } catch (Exception e) {
            return new e_2(null, -1);
        }
    }
}
