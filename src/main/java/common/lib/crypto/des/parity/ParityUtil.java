/*
 * Gives each byte of a DES key odd parity in place by recomputing only its lowest bit.
 */
package common.lib.crypto.des.parity;

/**
 * DES key parity.
 */
public final class ParityUtil {
    private ParityUtil() {
    }

    /**
     * Sets each byte's lowest bit so that the byte has an odd number of set bits.
     */
    public static void adjust(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            // Clearing bit 0 leaves the seven key bits, and bit 0 is set when their count is even:
            // 0x00 becomes 0x01, while 0x03 becomes 0x02.
            int high = key[i] & 0xFE;
            key[i] = (byte) (Integer.bitCount(high) % 2 == 0 ? high | 1 : high);
        }
    }
}
