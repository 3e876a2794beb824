/*
 * Thin static forwarders: hex encoding and decoding and the emptiness check go to HexUtils, and
 * the digit check goes to SdkUtils. The class holds no state, and its private constructor means it
 * is never instantiated.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * String helpers of the managers.
 */
public final class StringHelper {
    private StringHelper() {
    }

    public static String toHex(byte[] data) {
        return HexUtils.toHex(data);
    }

    public static byte[] fromHex(String hex) {
        return HexUtils.toBytes(hex);
    }

    public static boolean isEmpty(String s) {
        return HexUtils.isEmpty(s);
    }

    /**
     * True for one or more decimal digits.
     */
    public static boolean isNumeric(String s) {
        return SdkUtils.isNumeric(s);
    }
}
