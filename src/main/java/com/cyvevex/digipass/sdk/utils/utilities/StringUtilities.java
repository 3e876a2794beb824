/*
 * Forwards the emptiness check and hex decoding to HexUtils. It is stateless, and it has no
 * instances because its only constructor is private.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * String helpers of the response parser.
 */
public final class StringUtilities {
    private StringUtilities() {
    }

    public static boolean isNullOrEmpty(String s) {
        return HexUtils.isEmpty(s);
    }

    /**
     * Bytes of hex-encoded image data.
     */
    public static byte[] decode(String data) {
        return HexUtils.toBytes(data);
    }
}
