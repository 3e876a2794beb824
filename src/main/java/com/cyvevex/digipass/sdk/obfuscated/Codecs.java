package com.cyvevex.digipass.sdk.obfuscated;

import java.math.BigInteger;

/**
 * Conversions of the token engine.
 */
final class Codecs {
    private Codecs() {
    }

    static final class ByteCodec {
        private ByteCodec() {
        }

        /**
         * The hex form of a decimal code: each block of up to 20 digits becomes its value in hex,
         * four hex digits for every five decimal ones (a full block gives 16).
         */
        static String encodeDigits(String decimal) {
            StringBuilder hex = new StringBuilder();
            for (int start = 0; start < decimal.length(); start += 20) {
                String block = decimal.substring(start, Math.min(start + 20, decimal.length()));
                String value = new BigInteger(block).toString(16).toUpperCase();
                int width = (block.length() * 4 + 4) / 5;
                for (int i = value.length(); i < width; i++) {
                    hex.append('0');
                }
                hex.append(value);
            }
            return hex.toString();
        }

        /**
         * Unsigned big-endian value of up to eight bytes.
         */
        static long bytesToLong(byte[] data) {
            long value = 0;
            for (byte b : data) {
                value = (value << 8) | (b & 255);
            }
            return value;
        }

        /**
         * Big-endian eight bytes.
         */
        static byte[] longToBytes(long value) {
            byte[] data = new byte[8];
            for (int i = 7; i >= 0; i--) {
                data[i] = (byte) value;
                value >>>= 8;
            }
            return data;
        }

        static byte[] subArray(byte[] data, int offset, int length) {
            byte[] part = new byte[length];
            System.arraycopy(data, offset, part, 0, length);
            return part;
        }

        /**
         * The value of a hex digit character, or -1.
         */
        static byte digitValue(byte ch) {
            return (byte) Character.digit((char) ch, 16);
        }
    }
}
