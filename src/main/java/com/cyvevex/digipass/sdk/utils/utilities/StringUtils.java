/*
 * Forwards the emptiness check to HexUtils; it is stateless and never instantiated.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * String helpers of the tasks.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return HexUtils.isEmpty(s);
    }
}
