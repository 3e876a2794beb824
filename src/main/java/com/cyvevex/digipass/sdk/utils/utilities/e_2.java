/*
 * Immutable pair of the output bytes and the return code that the b_2 operations hand back; a()
 * gives the data and b() gives the code.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Result of a utility operation: its data and return code (0 is success).
 */
public class e_2 {
    private final byte[] data;
    private final int returnCode;

    public e_2(byte[] data, int returnCode) {
        this.data = data;
        this.returnCode = returnCode;
    }

    public byte[] a() {
        return data;
    }

    public int b() {
        return returnCode;
    }
}
