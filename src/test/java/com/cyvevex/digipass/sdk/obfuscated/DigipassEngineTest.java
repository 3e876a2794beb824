/*
 * Tests DigipassEngine's activation, check digit and device status, then CryptoEngine's codes and
 * local password on the state that an activation exports. Each test builds a vector with
 * staticVector, activates it through authenticate and passes the exported state on. Each
 * CryptoEngine call takes a state and returns the next one in getData. The tests chain those
 * states in order, because each call must be given the state the previous call returned.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.CommandResult;
import app.core.engine.digipass.results.ResponseResult;
import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import token.sdk.engine.core.result.AuthResult;
import token.sdk.engine.core.result.DeviceStatus;

public class DigipassEngineTest {
    /**
     * Written into every static vector at bytes 27 to 42. The version 7 test also uses it to
     * encrypt the activation code the engine must accept.
     */
    private static final byte[] DEVICE_KEY = SdkUtils.hexToBytes("0123456789ABCDEFFEDCBA9876543210");

    /** A static vector in the layout of EngineFactory, one synchronizable slot. */
    private static byte[] staticVector(int version, int flags) {
        // Version 7 or lower gives 56 bytes and anything higher gives 91. The serial then fills
        // bytes 17 to 26 and the device key fills bytes 27 to 42.
        byte[] sv = new byte[version <= 7 ? 56 : 91];
        sv[1] = (byte) version;
        if (version > 7) {
            // Only in the longer layout: the length less four, so 91 - 4 = 87.
            sv[3] = (byte) (sv.length - 4);
        }
        sv[4] = (byte) flags;
        sv[9] = 3;
        sv[16] = 1;
        System.arraycopy("ABC1234567".getBytes(StandardCharsets.US_ASCII), 0, sv, 17, 10);
        System.arraycopy(DEVICE_KEY, 0, sv, 27, 16);
        sv[43] = 1;
        sv[44] = 2;
        return sv;
    }

    /**
     * Only the vector and the code change between calls. The seven-character second argument stays
     * "1234567", which the check digit test puts in front of the code.
     */
    private static AuthResult activate(byte[] sv, String code) {
        return DigipassEngine.authenticate(SdkUtils.bytesToHex(sv), "1234567", code, null, null,
                null, 0, null, false, false, null, null);
    }

    @Test
    public void offlineActivationStoresAKeyAndActivatesTheDevice() {
        byte[] sv = staticVector(8, 1);
        AuthResult result = activate(sv, "00112233AABBCCDD");

        assertEquals(0, result.getReturnCode());
        DeviceStatus status = DigipassEngine.getDeviceStatus(sv, result.getExportedState(), null);
        assertEquals(0, status.getReturnCode());
        assertEquals(1, status.getStatus());
        assertEquals("ABC1234567", status.getSerialNumber());
        // The arrays are compared as hex because assertNotEquals on two byte arrays compares
        // references and would always pass. Bytes 6 to 21 of the exported state must not be
        // sixteen zero bytes.
        assertNotEquals(SdkUtils.bytesToHex(new byte[16]),
                SdkUtils.bytesToHex(java.util.Arrays.copyOfRange(result.getExportedState(), 6, 22)));
    }

    @Test
    public void activationInputsAreChecked() {
        byte[] sv = staticVector(8, 1);
        String hex = SdkUtils.bytesToHex(sv);
        // Each case spoils one input and expects its own code, in this order: no vector, a vector
        // one byte short (180 of 182 hex characters), a vector whose last byte is not hex, a
        // five-character second argument, an eight-character code, and a code with a non-hex
        // letter.
        assertEquals(-4001, DigipassEngine.authenticate(null, "1234567", "00", null, null, null, 0, null, false, false, null, null).getReturnCode());
        assertEquals(-4002, DigipassEngine.authenticate(hex.substring(2), "1234567", "00", null, null, null, 0, null, false, false, null, null).getReturnCode());
        assertEquals(-4003, DigipassEngine.authenticate(hex.substring(0, 180) + "ZZ", "1234567", "00", null, null, null, 0, null, false, false, null, null).getReturnCode());
        assertEquals(-4010, DigipassEngine.authenticate(hex, "12345", "00", null, null, null, 0, null, false, false, null, null).getReturnCode());
        assertEquals(-4012, activate(sv, "00112233").getReturnCode());
        assertEquals(-4013, activate(sv, "00112233AABBCCDG").getReturnCode());
    }

    @Test
    public void checkDigitGuardsTheActivationCode() {
        assertEquals('9', DigipassEngine.computeCheckDigit("1".getBytes(), 1, true));
        assertEquals('2', DigipassEngine.computeCheckDigit("0".getBytes(), 1, true));

        // With bit 2 set in the flags (1|2 = 3), the code is sent with its check digit appended.
        byte[] sv = staticVector(8, 1 | 2);
        String code = "00112233AABBCCDD";
        // The digit covers the second argument and the code together, 7 + 16 = 23 bytes.
        char digit = (char) DigipassEngine.computeCheckDigit(("1234567" + code).getBytes(), 23, false);
        // Always a digit other than the right one.
        char wrong = digit == '0' ? '1' : '0';
        assertEquals(0, activate(sv, code + digit).getReturnCode());
        assertEquals(-4023, activate(sv, code + wrong).getReturnCode());
    }

    @Test
    public void olderDevicesTakeOnlyACodeThatCarriesAKeyWithParity() {
        byte[] sv = staticVector(7, 1);
        byte[] key = SdkUtils.hexToBytes("00112233AABBCCDD");
        // The key's parity is adjusted before it is encrypted. The code therefore carries a key
        // with parity, while the plain hex of the same key is refused with -4023.
        common.lib.crypto.des.parity.ParityUtil.adjust(key);
        byte[] serial = "ABC1234567".getBytes(StandardCharsets.US_ASCII);
        // Eight bytes taken from the ten-character serial: its first three characters, the sums of
        // characters 3+4, 5+6 and 7+8 (counting from 0), then characters 8 and 9, so character 8
        // is used twice.
        byte[] diversifier = {serial[0], serial[1], serial[2], (byte) (serial[3] + serial[4]),
            (byte) (serial[5] + serial[6]), (byte) (serial[7] + serial[8]), serial[8], serial[9]};
        String code = SdkUtils.bytesToHex(SdkUtils.encrypt((byte) 2, (byte) 2, DEVICE_KEY, diversifier, key).getData());

        assertEquals(0, activate(sv, code).getReturnCode());
        assertEquals(-4023, activate(sv, "00112233AABBCCDD").getReturnCode());
    }

    @Test
    public void activatedInstanceMakesEventCodesThatMoveOn() {
        byte[] sv = staticVector(8, 1);
        byte[] state = activate(sv, "00112233AABBCCDD").getExportedState();

        ResponseResult first = CryptoEngine.generateOtp(sv, state, null, 0, 8, "bind", null);
        ResponseResult second = CryptoEngine.generateOtp(sv, first.getData(), null, 0, 8, "bind", null);
        // Giving the first state again yields the first code again. The same state gives the same
        // code, so the returned state must be kept for the next code to move on.
        ResponseResult replay = CryptoEngine.generateOtp(sv, state, null, 0, 8, "bind", null);

        assertEquals(0, first.getReturnCode());
        assertEquals(8, first.getOtp().length());
        assertNotEquals(first.getOtp(), second.getOtp());
        assertEquals(first.getOtp(), replay.getOtp());
        // A blank 80-byte state was never activated and is refused with NOT_ACTIVE.
        assertEquals(CryptoEngine.NOT_ACTIVE, CryptoEngine.generateOtp(sv, new byte[80], null, 0, 8, "bind", null).getReturnCode());
    }

    @Test
    public void localPasswordGuardsTheSecretAndLocksAfterItsTries() {
        byte[] sv = staticVector(8, 1);
        byte[] state = activate(sv, "00112233AABBCCDD").getExportedState();
        String plain = CryptoEngine.generateOtp(sv, state, null, 0, 6, "bind", "42").getOtp();
        // With no old password, changePassword protects the state with "1234". The code made with
        // that password equals the unprotected one.
        byte[] protectedState = CryptoEngine.changePassword(sv, state, null, "1234", "bind").getData();

        assertEquals(plain, CryptoEngine.generateOtp(sv, protectedState, "1234", 0, 6, "bind", "42").getOtp());
        CommandResult wrong = CryptoEngine.verifyPassword(sv, protectedState, "9999", "bind");
        assertEquals(CryptoEngine.WRONG_PASSWORD, wrong.getReturnCode());
        // The first wrong password leaves two tries. Each attempt's returned state carries the
        // count into the next check, so the third wrong password locks.
        assertEquals(2, wrong.getRemainingTries());
        CommandResult again = CryptoEngine.verifyPassword(sv, wrong.getData(), "9999", "bind");
        CommandResult locked = CryptoEngine.verifyPassword(sv, again.getData(), "9999", "bind");
        assertEquals(CryptoEngine.LOCKED, locked.getReturnCode());
        // Once locked, even the right password is refused, and generateOtp gives no code.
        assertEquals(CryptoEngine.LOCKED, CryptoEngine.verifyPassword(sv, locked.getData(), "1234", "bind").getReturnCode());
        assertNull(CryptoEngine.generateOtp(sv, locked.getData(), "1234", 0, 6, "bind", "42").getOtp());
    }
}
