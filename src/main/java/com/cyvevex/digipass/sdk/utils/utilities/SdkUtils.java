package com.cyvevex.digipass.sdk.utils.utilities;

import app.core.engine.digipass.results.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.event.RawEvent;
import com.cyvevex.digipass.sdk.utils.utilities.parsing.EventParseResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities of the token engine: text checks, hex, hashes and ciphers. Masked constants are
 * handed back unchanged: nothing here decodes them.
 * Hash ids: 2 SHA-1, 3 SHA-256. Cipher ids: algorithm 2 is DES (8-byte key) or triple DES
 * (16 or 24-byte key), 3 is AES; mode 1 is ECB, 2 CBC and 3 CTR, without padding, so the output
 * is as long as the input. A null iv is all zeros. Return code 0 is success, -1 a failure.
 */
public final class SdkUtils {
    private SdkUtils() {
    }

    public static boolean isEmpty(String s) {
        return HexUtils.isEmpty(s);
    }

    public static boolean isHexString(String s) {
        return s != null && s.matches("[0-9A-Fa-f]+");
    }

    public static boolean isNumeric(String s) {
        return s != null && s.matches("[0-9]+");
    }

    public static boolean isEmptyArray(byte[] data) {
        return data == null || data.length == 0;
    }

    public static byte[] hexToBytes(String hex) {
        return HexUtils.toBytes(hex);
    }

    public static String bytesToHex(byte[] data) {
        return HexUtils.toHex(data);
    }

    public static String unmask(String masked) {
        return masked;
    }

    /**
     * Zeroes the array in place; null is ignored.
     */
    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    public static CryptoResult hash(byte algorithm, byte[] data) {
        try {
            return new CryptoResult(0, MessageDigest.getInstance(algorithm == 2 ? "SHA-1" : "SHA-256").digest(data));
        } catch (Exception e) {
            return new CryptoResult(-1, null);
        }
    }

    public static CryptoResult encrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return cipher(Cipher.ENCRYPT_MODE, algorithm, mode, key, iv, data);
    }

    public static CryptoResult decrypt(byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        return cipher(Cipher.DECRYPT_MODE, algorithm, mode, key, iv, data);
    }

    private static CryptoResult cipher(int direction, byte algorithm, byte mode, byte[] key, byte[] iv, byte[] data) {
        try {
            String name = algorithm == 3 ? "AES" : key.length == 8 ? "DES" : "DESede";
            byte[] secret = key;
            if (name.equals("DESede") && key.length == 16) {
                secret = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, secret, 16, 8);
            }
            Cipher cipher = Cipher.getInstance(name + (mode == 1 ? "/ECB" : mode == 2 ? "/CBC" : "/CTR") + "/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(secret, name);
            if (mode == 1) {
                cipher.init(direction, spec);
            } else {
                cipher.init(direction, spec, new IvParameterSpec(iv != null ? iv : new byte[cipher.getBlockSize()]));
            }
            return new CryptoResult(0, cipher.doFinal(data));
        } catch (Exception e) {
            return new CryptoResult(-1, null);
        }
    }

    /**
     * Reads a secure channel message from hex: protocol version (1 byte), message type (1),
     * encrypted flag (1), counter (4), timestamp (4), serial number (10 characters), nonce (8),
     * payload length (2), payload, MAC (8).
     */
    public static EventParseResult parseEvent(String event) {
        if (isEmpty(event)) {
            return new EventParseResult(-4213, null, null);
        }
        if (!isHexString(event) || event.length() % 2 != 0) {
            return new EventParseResult(-4214, null, null);
        }
        byte[] data = hexToBytes(event);
        if (data.length < 39 || data.length != 39 + ((data[29] & 255) << 8 | (data[30] & 255))) {
            return new EventParseResult(-4215, null, null);
        }
        RawEvent raw = new RawEvent();
        raw.protocolVersion = data[0] & 255;
        raw.messageType = data[1] & 255;
        raw.encrypted = data[2] != 0;
        raw.counter = readUnsigned(data, 3);
        raw.timestamp = readUnsigned(data, 7);
        raw.serialNumber = new String(data, 11, 10, StandardCharsets.US_ASCII);
        raw.nonce = Arrays.copyOfRange(data, 21, 29);
        raw.payload = Arrays.copyOfRange(data, 31, data.length - 8);
        raw.mac = Arrays.copyOfRange(data, data.length - 8, data.length);
        return new EventParseResult(0, raw, null);
    }

    private static long readUnsigned(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[offset + i] & 255);
        }
        return value;
    }
}
