/*
 * Checks activation input against a stored device record, authenticates it, and reports or changes
 * device and slot state; it also computes device codes and check digits. The public entry points
 * that load an engine (authenticate, authenticateFromVector, getDeviceStatus, setSlotFlag) each
 * build a fresh instance through EngineFactory from byte vectors and return a result object
 * carrying a numeric code instead of letting exceptions escape. Authentication runs input-length
 * checks, then loadEngine, prepareChallenge, response and check-digit checks, optional password
 * decryption through decodeResponse, deriveKey and checkParity, updateCounters, and finally
 * encrypts the derived material into the state exported by stateResult. Secret arrays are wiped
 * with clearSecrets and SdkUtils.wipe before doAuthenticate returns. errorMessage turns each
 * return code into a masked text.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;
import com.cyvevex.digipass.sdk.utils.utilities.event.RawEvent;
import com.cyvevex.digipass.sdk.utils.utilities.parsing.EventParseResult;
import common.lib.crypto.des.parity.ParityUtil;
import token.sdk.engine.core.SdkContext;
import token.sdk.engine.core.model.DeviceInfo;
import token.sdk.engine.core.model.EngineException;
import token.sdk.engine.core.model.EngineFactory;
import token.sdk.engine.core.model.EngineParams;
import token.sdk.engine.core.model.EngineState;
import token.sdk.engine.core.model.EventData;
import token.sdk.engine.core.model.Slot;
import token.sdk.engine.core.model.SlotSettings;
import token.sdk.engine.core.result.AuthResult;
import token.sdk.engine.core.result.DeviceStatus;
import token.sdk.engine.core.result.EngineResult;
import token.sdk.engine.core.result.EventResult;

/**
 * One instance holds a decoded device record: params carries configuration, state carries mutable
 * status and keys, and slots plus dedicatedSlot carry per-channel settings and counters.
 */
public final class DigipassEngine implements SdkContext, DeviceInfo {
    /**
     * Number of leading slots entries in use; every loop over slots in this class stops here
     * rather than at the array length.
     */
    public int channelCount;
    public EngineParams params = new EngineParams();
    public EngineState state = new EngineState();
    /**
     * Capacity is eight; entries at or beyond channelCount are never read by any method in this
     * class.
     */
    private Slot[] slots = new Slot[8];
    /**
     * Kept outside the slots array; findSlot returns it for id 100, and getDeviceStatus reports it
     * separately from the numbered slots.
     */
    public Slot dedicatedSlot = new Slot();

    /**
     * Validates a hex-encoded device record given as serial, decodes it to bytes and hands it to
     * doAuthenticate as deviceData, with loadedState as staticData and no pre-encoded password. An
     * EngineException becomes an error result with its code, and any other exception becomes code
     * -4999.
     */
    public static AuthResult authenticate(String serial, String appId, String response, String pin1, String pin2,
            byte[] challenge, int challengeLen, byte[] params, boolean v6Challenge, boolean dualSlot,
            String slotSelector, byte[] loadedState) {
        AuthResult ret = null;
        // Normalises letter case before appId flows into the serial number set by loadEngine and
        // into the check-digit input.
        if (appId != null) appId = appId.toUpperCase();
        try {
            // An EngineException raised here skips every later step and is turned into an error
            // result by the catch below.
            ChallengeUtil.validate(challenge, challengeLen);
            int rc = 0;
            if (serial == null) {
                rc = -4001;
            } else if (serial.length() > 4) {
                // The fourth character, read as a digit, picks the record layout: '0' to '7' give
                // 0 to 7 and select the fixed layout, while '8', '9' or a letter ('A' minus '0' is
                // 17) select the variable layout. Characters below '0' give a negative byte and
                // also take the fixed branch.
                if ((byte) (serial.charAt(3) - '0') <= 7) {
                    // 112 hex characters are 56 bytes, the same size demanded of a loaded state in
                    // this layout.
                    if (serial.length() != 112) rc = -4002;
                    else if (loadedState != null && loadedState.length != 56) rc = -4005;
                } else {
                    // The variable layout accepts 182 to 1916 hex characters (91 to 958 bytes) and
                    // a loaded state of 80 to 306 bytes.
                    if (serial.length() < 182 || serial.length() > 1916) rc = -4002;
                    else if (loadedState != null && (loadedState.length < 80 || loadedState.length > 306)) rc = -4005;
                }
                // The hex test runs only after the length tests pass, so a string that has a bad
                // length and bad characters reports -4002.
                if (rc == 0 && !SdkUtils.isHexString(serial)) rc = -4003;
                // These tests run in order and stop at the first failure, so an input with a null
                // appId and a null response reports -4009, not -4011.
                if (rc == 0) {
                    if (appId == null) rc = -4009;
                    else if (appId.length() != 10 && appId.length() != 7) rc = -4010;
                    else if (response == null) rc = -4011;
                    else if ((SdkUtils.isEmpty(pin2) ? 0 : pin2.length()) > 512) rc = -4022;
                }
            } else {
                // A serial of four characters or fewer cannot hold the layout digit read from
                // index 3.
                rc = -4002;
            }
            // SeedResult carries either an error code or the decoded record bytes; the hex decode
            // runs only when every earlier test passed.
            SeedResult seed = null;
            if (rc != 0) {
                seed = new SeedResult(rc);
            } else {
                byte[] bytes = SdkUtils.hexToBytes(serial);
                seed = new SeedResult(0, bytes);
            }
            if (seed.code != 0) return errorResult(seed.code);
            // The decoded serial becomes deviceData; null fills the pre-encoded password slot
            // because this entry point only takes pin2.
            ret = doAuthenticate(appId, response, pin1, pin2, null, challenge, challengeLen, params, v6Challenge,
                    dualSlot, slotSelector, seed.data, loadedState);
        } catch (EngineException e) {
            ret = errorResult(e.getCode());
        } catch (Exception e) {
            ret = exceptionResult(e);
        }
        return ret;
    }

    private static AuthResult errorResult(int code) {
        return new AuthResult(code);
    }

    /**
     * Reports whether any slot in use needs a second derived key; doAuthenticate uses it to decide
     * whether to fill the second half of its 16-byte key buffer.
     */
    private boolean anySlotFlagged() {
        for (int i = 0; i < channelCount; i++) {
            if (slots[i].needsExtraKey) return true;
        }
        return false;
    }

    /**
     * Status 1 is set by checkParity on a normal pass, and status 3 when password tries are
     * exhausted under a non-zero lock policy, so both still count as active; setSlotFlag refuses
     * engines outside these two values.
     */
    public final boolean isActive() {
        return state.status == (byte) 1 || state.status == (byte) 3;
    }

    /**
     * The input combination selects the loader: with staticData and data both null, the serial
     * string is length-checked and its static vector extracted; with only data null, staticData
     * alone is loaded; otherwise both are combined. Every reported field is then copied from the
     * loaded engine's params, state and slots.
     */
    public static DeviceStatus getDeviceStatus(byte[] staticData, byte[] data, String serial) {
        DeviceStatus ret = null;
        try {
            DigipassEngine engine = null;
            if (staticData == null && data == null) {
                // checkLength gives -4017, -4018 or -4019; throwing lets the catch below build the
                // DeviceStatus with that code.
                int rc = checkLength(serial);
                if (rc != 0) throw new EngineException(rc);
                byte[] extractedData = extractStaticVector(serial);
                engine = EngineFactory.load(extractedData);
            } else if (data == null) {
                engine = EngineFactory.load(staticData);
            } else {
                engine = EngineFactory.loadWith(staticData, data);
            }
            ret = new DeviceStatus(0);
            ret.setVersion(engine.params.version);
            ret.setStatus(engine.state.status);
            ret.setSerialNumber(engine.params.serialNumber);
            ret.setApplicationType(engine.params.applicationType);
            ret.setChallengeBound(engine.state.challengeBound);
            ret.setPinMinimumLength(engine.params.pinMinimumLength);
            ret.setPinMaximumLength(engine.params.pinMaximumLength);
            ret.setPinCheckEnabled(engine.params.pinCheckEnabled);
            ret.setWeakPinCheck(engine.params.weakPinCheck);
            // Reported as true for lock policy 0, the value that makes checkParity set status 2
            // and return -4024 once password tries run out.
            ret.setLockOnFailure(engine.params.lockPolicy == 0);
            ret.setPinTryLimit(engine.params.pinTryLimit);
            ret.setPinTriesLeft(engine.state.pinTriesLeft);
            ret.setPasswordTryLimit(engine.params.passwordTryLimit);
            ret.setPasswordTriesLeft(engine.state.passwordTriesLeft);
            // Passing false evaluates the primary (non-secondary) slots only.
            ret.setPrimaryDeviceCodeSupported(supportsDeviceCode(engine, false));
            ret.setLongPrimaryCode(engine.params.longPrimaryCode);
            ret.setLongSecondaryCode(engine.params.longSecondaryCode);
            ret.setHexCodes(engine.params.hexCodes);
            ret.setCheckDigit(engine.params.checkDigit);
            // Taken from the clock at call time in epoch seconds, not from the stored record.
            ret.setStatusTime(System.currentTimeMillis() / 1000);
            ret.setEncryptedKey(engine.params.encryptedKey);
            ret.setTimeShift(engine.params.timeShift);
            ret.setTimeStep(engine.params.timeStep);
            ret.setKeyIndex(engine.params.keyIndex);
            ret.setStorageVersion(engine.state.storageVersion);
            ret.setStructureVersion(engine.state.structureVersion);
            ret.setCryptoVersion(engine.state.cryptoVersion);
            ret.setDeviceCodeEnabled(engine.state.deviceCodeEnabled);
            ret.setLastUseTime(engine.state.lastUseTime);
            ret.setMultiDevice(engine.params.multiDevice);
            ret.setDedicatedSlot(toSlotStatus(engine.dedicatedSlot));
            ret.setDeviceCodeBits(engine.params.deviceCodeBits);
            ret.setSequenceNumber(engine.state.sequenceNumber);
            ret.setProtectionType(engine.state.protectionType);
            ret.setBiometricEnabled(engine.state.biometricEnabled);
            ret.setPasswordEnabled(engine.state.passwordEnabled);
            // Sized by channelCount, so only the slots in use are reported.
            DeviceStatus.SlotStatus[] statusSlots = new DeviceStatus.SlotStatus[engine.channelCount];
            Slot[] slots = engine.slots;
            for (int i = 0; i < engine.channelCount; i++) {
                statusSlots[i] = toSlotStatus(slots[i]);
            }
            ret.setSlots(statusSlots);
        } catch (EngineException e) {
            ret = new DeviceStatus(e.getCode());
        } catch (Exception e) {
            // Any other failure keeps the exception as the cause alongside code -4999.
            ret = new DeviceStatus(-4999, e);
        }
        return ret;
    }

    public final Slot[] getSlots() {
        return slots;
    }

    /**
     * A null slot yields a SlotStatus with no fields set, so callers always receive an object.
     */
    private static DeviceStatus.SlotStatus toSlotStatus(Slot slot) {
        DeviceStatus.SlotStatus status = new DeviceStatus.SlotStatus();
        if (slot != null) {
            status.setId(slot.id);
            status.setIndex(slot.index);
            status.setEnabled(slot.enabled);
            status.setSecondary(slot.secondary);
            status.setTitle(slot.title);
            status.setTimeBased(slot.timeBased);
            status.setResponseLength(slot.responseLength);
            status.setEntryCount(slot.entryCount);
            status.setCurrentValues(slot.currentValues);
            status.setReferenceValues(slot.referenceValues);
            status.setEventCounter(slot.eventCounter);
            status.setLastTimeValue(slot.lastTimeValue);
            status.setCodeLength(slot.settings.codeLength);
            status.setSynchronizable(slot.settings.synchronizable);
            status.setUsage(slot.usage);
            status.setAlgorithmId(slot.settings.algorithmId);
            // Key size in bits comes from sizeExponent: normally 8 shifted left by it, so exponent
            // 4 gives 128; with extendedSize and an exponent above 7, 15 is shifted by the
            // exponent modulo 8, so exponent 9 gives 15 << 1 = 30.
            long size = slot.settings.sizeExponent;
            if (slot.settings.extendedSize && size > 7) {
                size = 15 << (int) (size % 8);
            } else {
                size = 8 << (int) size;
            }
            status.setKeyBits((int) size);
            // Only codes 1 to 4 set a name; any other code leaves the algorithm name unset.
            switch (slot.algorithmCode) {
                case 1: status.setAlgorithmName(SdkUtils.unmask("3F99")); break;
                case 2: status.setAlgorithmName(SdkUtils.unmask("2E84")); break;
                case 3: status.setAlgorithmName(SdkUtils.unmask("3E91")); break;
                case 4: status.setAlgorithmName(SdkUtils.unmask("209B")); break;
            }
            status.setHashed(slot.settings.hashed);
        }
        return status;
    }

    /**
     * Runs the shared authentication sequence for both public authenticate entry points. pin1 is
     * the key code with a trailing check digit, pin2 and preEncodedInput together form the
     * password, and deviceData and staticData feed loadEngine. Every early return wipes the engine
     * secrets and, once obtained, the challenge seed.
     */
    private static AuthResult doAuthenticate(String appId, String response, String pin1, String pin2,
            String preEncodedInput, byte[] challenge, int challengeLen, byte[] params, boolean v6Challenge,
            boolean dualSlot, String slotSelector, byte[] deviceData, byte[] staticData) throws EngineException {
        AuthResult ret = null;
        String code = response;
        // loadEngine also replaces or completes the engine serial number from appId, which
        // deriveKey later reads.
        DigipassEngine engine = loadEngine(deviceData, staticData, appId);
        // Multi-device records are refused with -4078 after wiping, before any challenge work.
        if (engine.params.multiDevice) {
            engine.clearSecrets();
            return errorResult(-4078);
        }
        byte[] seed = null;
        ChallengeUtil.ChallengeResult cr;
        // The returned key is kept as seed and later used to encrypt the derived key material
        // stored in the state.
        cr = prepareChallenge(engine, challenge, challengeLen, params, v6Challenge, slotSelector);
        int rc = cr.getReturnCode();
        if (rc != 0) {
            engine.clearSecrets();
            return errorResult(rc);
        }
        seed = cr.key;
        // hasPin selects between password-related error codes and relaxes some checks for older
        // versions; it is also handed to updateCounters.
        boolean hasPin = SdkUtils.isEmpty(pin2) == false || SdkUtils.isEmpty(preEncodedInput) == false;
        // Expected response length: 16 hex or 20 decimal characters, doubled when the selected
        // side (secondary for dualSlot) uses long codes, plus one for a check digit; decimal, long
        // primary, with check digit gives 20 * 2 + 1 = 41.
        int lengthOfEncryptedPin = 0;
        if (engine.params.hexCodes) {
            lengthOfEncryptedPin = 8 + 8;
        } else {
            lengthOfEncryptedPin = 10 + 10;
        }
        lengthOfEncryptedPin *= (dualSlot ? engine.params.longSecondaryCode : engine.params.longPrimaryCode) ? 2 : 1;
        lengthOfEncryptedPin += engine.params.checkDigit ? 1 : 0;
        int checkCode = 0;
        if (response.length() != lengthOfEncryptedPin) {
            checkCode = -4012;
        } else if ((engine.params.hexCodes ? SdkUtils.isHexString(response) : SdkUtils.isNumeric(response)) == false) {
            checkCode = -4013;
        } else if (engine.params.checkDigit) {
            // A 10-character appId contributes only its last seven characters, so "ABC1234567"
            // yields "1234567" followed by the response as the checksum input.
            String apUID = appId.length() == 10 ? appId.substring(3) : appId;
            apUID += response;
            if (checkChecksum(apUID, engine.params.hexCodes) == false) checkCode = -4023;
        }
        if (checkCode == 0) {
            // An empty key code skips every pin1 test.
            if (SdkUtils.isEmpty(pin1)) {
                checkCode = 0;
            } else {
                // A pin1 that is not in the engine's digit format reports -4021 when a password is
                // present and -4015 when none is.
                if ((engine.params.hexCodes ? SdkUtils.isHexString(pin1) : SdkUtils.isNumeric(pin1)) == false) {
                    if (hasPin) checkCode = -4021;
                    else checkCode = -4015;
                }
                else if (engine.params.version < 8 && hasPin) checkCode = 0;
                else {
                    // Reached for version 8 and above, or when no password is given; the last
                    // character of pin1 is its check digit.
                    boolean hex = engine.params.hexCodes;
                    String checked = pin1;
                    // older versions carry the check digit over the hex form of a decimal code
                    if (engine.params.version <= 7 && !hex) {
                        checked = Codecs.ByteCodec.encodeDigits(pin1);
                        hex = true;
                    }
                    if (checkChecksum(checked, hex) == false) checkCode = -4016;
                }
            }
        }
        // All failures so far end here, wiping the seed that prepareChallenge produced.
        if (checkCode != 0) {
            engine.clearSecrets();
            SdkUtils.wipe(seed);
            return errorResult(checkCode);
        }
        // The check digit has been verified, so it is stripped before the response is used as an
        // activation code.
        if (engine.params.checkDigit) {
            code = response.substring(0, response.length() - 1);
        }
        String keyCode;
        // Version 8 and above drop pin1's check digit before decimal encoding; version 7 and below
        // drop the last character only after encoding, below.
        if (SdkUtils.isEmpty(pin1) == false && engine.params.version >= 8) {
            keyCode = pin1.substring(0, pin1.length() - 1);
        } else {
            keyCode = pin1;
        }
        // Decimal codes are turned into the hex form that every later hex decode and decrypt step
        // expects.
        if (engine.params.hexCodes == false) {
            code = Codecs.ByteCodec.encodeDigits(code);
            if (SdkUtils.isEmpty(keyCode) == false) keyCode = Codecs.ByteCodec.encodeDigits(keyCode);
        }
        if (SdkUtils.isEmpty(keyCode) == false && engine.params.version <= 7) {
            keyCode = keyCode.substring(0, keyCode.length() - 1);
        }
        CodePair cp = null;
        // Held in CodePair so the codes can be nulled on every exit path.
        cp = new CodePair(code, keyCode);
        String activationCode = cp.activationCode;
        String responseCode = cp.keyCode;
        DerivedResult dr = null;
        int length = 0;
        // A non-zero combined length means the activation and response codes arrive encrypted
        // under a key derived from the password.
        length += SdkUtils.isEmpty(pin2) ? 0 : pin2.length();
        length += SdkUtils.isEmpty(preEncodedInput) ? 0 : preEncodedInput.length();
        if (length != 0) {
            String xorPin = "";
            if (SdkUtils.isEmpty(preEncodedInput) == false) xorPin = preEncodedInput;
            String pin = "";
            if (SdkUtils.isEmpty(pin2) == false) pin = pin2;
            // The pre-encoded part is prepended to pin2, and only the first 16 bytes of the hash
            // are kept as the password key.
            pin = xorPin + pin;
            byte[] encArray = SdkUtils.hash((byte) 2, pin.getBytes()).getData();
            byte[] hks = new byte[16];
            System.arraycopy(encArray, 0, hks, 0, 16);
            SdkUtils.wipe(encArray);
            encArray = hks;
            // Version 7 and below first decrypt params.encryptedKey in place with the password
            // key, then decrypt the activation code in 16-character segments, two of them for long
            // primary codes; version 8 and above decrypt the whole code in one call with mode 2.
            if (engine.params.version <= 7) {
                byte[] key = SdkUtils.decrypt((byte) 2, (byte) 1, encArray, null, engine.params.encryptedKey).getData();
                System.arraycopy(key, 0, engine.params.encryptedKey, 0, key.length);
                SdkUtils.wipe(key);
                String first = decryptSegment(activationCode, encArray, (byte) 1, 0, 16);
                activationCode = engine.params.longPrimaryCode
                        ? first + decryptSegment(activationCode, encArray, (byte) 1, 16, 16) : first;
            } else {
                activationCode = decryptSegment(activationCode, encArray, (byte) 2, 0, activationCode.length());
            }
            // The response code is decrypted with the same password key; a non-zero code becomes
            // the DerivedResult error handled below.
            DecodeResult decodedResponse = decodeResponse(engine, responseCode, encArray, dualSlot);
            SdkUtils.wipe(encArray);
            if (decodedResponse.code != 0) {
                SdkUtils.wipe(encArray);
                dr = new DerivedResult(decodedResponse.code);
            } else {
                responseCode = decodedResponse.value;
                SdkUtils.wipe(encArray);
                decodedResponse.value = null;
            }
        }
        // Without a password, or after a successful decode, the activation code becomes value and
        // the response code becomes extra.
        if (dr == null)
            dr = new DerivedResult(0, activationCode, responseCode);
        if (dr.code != 0) {
            engine.clearSecrets();
            SdkUtils.wipe(seed);
            cp.activationCode = null;
            cp.keyCode = null;
            return errorResult(dr.code);
        }
        // The engine is marked challenge-bound whenever a non-empty challenge was supplied, and
        // only on success.
        boolean bound = !SdkUtils.isEmptyArray(challenge);
        String keys = dr.value;
        String extra = dr.extra;
        // The first 8 bytes of the activation data are decrypted by deriveKey into the first
        // derived key.
        byte[] encArray = SdkUtils.hexToBytes(keys);
        byte[] hks = new byte[8];
        System.arraycopy(encArray, 0, hks, 0, 8);
        byte[] events = deriveKey(engine, hks, false);
        // checkParity returns null to continue; it may also change state.status and return a
        // result that already carries the exported state.
        ret = checkParity(events, engine);
        if (ret != null) {
            SdkUtils.wipe(encArray);
            SdkUtils.wipe(hks);
            SdkUtils.wipe(events);
        } else {
            // Sixteen bytes: the first derived key fills the first half and any second derived key
            // fills the second half.
            byte[] sigArray = new byte[16];
            System.arraycopy(events, 0, sigArray, 0, events.length);
            // Status is 1 here unless checkParity moved it to 3 after the tries ran out, in which
            // case no second key is derived.
            if (engine.anySlotFlagged() && engine.state.status == (byte) 1) {
                boolean isMode2 = true;
                // Long codes supply a second 8-byte block that is decrypted; short codes reuse the
                // first block in the encrypting mode instead.
                if (dualSlot ? engine.params.longSecondaryCode : engine.params.longPrimaryCode) {
                    isMode2 = false;
                }
                byte[] key = new byte[8];
                if (!isMode2) {
                    System.arraycopy(encArray, 8, key, 0, 8);
                }
                byte[] secondEvents = deriveKey(engine, isMode2 ? hks : key, isMode2);
                ret = checkParity(secondEvents, engine);
                if (ret != null) {
                    SdkUtils.wipe(encArray);
                    SdkUtils.wipe(hks);
                    SdkUtils.wipe(events);
                    SdkUtils.wipe(sigArray);
                    SdkUtils.wipe(key);
                    SdkUtils.wipe(secondEvents);
                } else {
                    System.arraycopy(secondEvents, 0, sigArray, events.length, secondEvents.length);
                    SdkUtils.wipe(key);
                    SdkUtils.wipe(secondEvents);
                }
            }
            if (ret == null) {
                // The decoded response carries event counters; a failure here returns its code
                // without writing any keys into the state.
                int counterCode = updateCounters(extra, engine, hasPin, dualSlot);
                if (counterCode != 0) {
                    SdkUtils.wipe(encArray);
                    SdkUtils.wipe(hks);
                    SdkUtils.wipe(events);
                    SdkUtils.wipe(sigArray);
                    ret = errorResult(counterCode);
                } else {
                    // The 16 bytes of derived material are encrypted under the challenge seed and
                    // written into the key of the selected side; the password and pin try counters
                    // are reset to their limits before the state is exported.
                    byte[] output = SdkUtils.encrypt((byte) 3, (byte) 2, seed, null, sigArray).getData();
                    System.arraycopy(output, 0, dualSlot ? engine.state.secondaryKey : engine.state.primaryKey, 0, 16);
                    engine.state.pinTriesLeft = engine.params.pinTryLimit;
                    engine.state.passwordTriesLeft = engine.params.passwordTryLimit;
                    engine.state.challengeBound = bound;
                    ret = stateResult(0, engine, 0);
                    SdkUtils.wipe(encArray);
                    SdkUtils.wipe(hks);
                    SdkUtils.wipe(events);
                    SdkUtils.wipe(sigArray);
                }
            }
        }
        // Only a successful result receives deviceData as its state.
        if (ret.getReturnCode() == 0)
            ret.setState(deviceData);
        engine.clearSecrets();
        SdkUtils.wipe(seed);
        cp.activationCode = null;
        cp.keyCode = null;
        dr.value = null;
        dr.extra = null;
        return ret;
    }

    /**
     * Returns the leading static vector of a hex string: 56 bytes for layout digits up to 7,
     * otherwise a length read big-endian from header bytes 2 and 3 plus 4. Header bytes 0x00 and
     * 0x4C give 76 + 4 = 80 bytes, so at least 160 hex characters are needed.
     */
    public static byte[] extractStaticVector(String serial) throws EngineException {
        int size = 56;
        if ((byte) (serial.charAt(3) - '0') >= 8) {
            byte[] header = SdkUtils.hexToBytes(serial.substring(0, 8));
            size = ((header[2] & 255) << 8) + (header[3] & 255) + 4;
        }
        // A string shorter than the announced size throws -4018 instead of reading past its end.
        if (serial.length() < size * 2) throw new EngineException(-4018);
        return SdkUtils.hexToBytes(serial.substring(0, size * 2));
    }

    /**
     * Maps a return code to text passed through SdkUtils.unmask; codes without a case get the
     * default text.
     */
    public static String errorMessage(int code) {
        String ret = null;
        switch (code) {
            case -4999:
                ret = SdkUtils.unmask("38B8237B6B0A220C9751D7BF0EAB3769C0CF7E3593AD92CDDCFA1C745BA7331691D9A98E98849BE82BE16A89F7822F1E65B9D6453141EE195C9EF4");
                break;
            case -4059:
                ret = SdkUtils.unmask("39BE2D356D1325589B42C9F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95");
                break;
            case 0:
                ret = SdkUtils.unmask("22A62D67650925439C03D6A51FF27275D0CA7E2B");
                break;
            case -4045:
                ret = SdkUtils.unmask("39BE2D3577183E5A975185A009F37B6FC08C602299AD89C0D7F3487D15EE355895D6A4808D939AAB3A");
                break;
            case -4044:
                ret = SdkUtils.unmask("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661B93D6B38E968F8CE827F77F8DEB9F225168F1DE447050FB155D88");
                break;
            case -4087:
                ret = SdkUtils.unmask("39BE2D35740F235A9B47C0B45CFD7268C4D863678FEBC5D1D1F11C6554F4350F93CAA3CF88899AA66EEB6C9CF593351465EDDA523152FC504EDBE3FEB4B13E35467FF89EF0D8A35281835DB5");
                break;
            case -4086:
                ret = SdkUtils.unmask("39BE2D35740F235A9B47C0B45CFD7268C4D863678FEBC5D1D1F11C6554F4350F93CAA3CF88899AA66EEB6C9CF593351465EDDA523152FC504EDBE3FEB4B13E35467FF89EF0D8A3529E845CA002");
                break;
            case -4085:
                ret = SdkUtils.unmask("39BE2D35740F23589740D1B913FF3772DADC6E6789FEC5CBD6E01C6640F736178ECCA28B");
                break;
            case -4084:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F589AD7B5829E95DFA13DB96082E49934036EFACB");
                break;
            case -4083:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5890DDA9888B89DFA13DB96082E49934036EFACB");
                break;
            case -4082:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C775AE33F5895CBE7818A8D93E821EB2989EA863208");
                break;
            case -4081:
                ret = SdkUtils.unmask("39BE2D35771E235E9703D3B110E47226CED97833C0EF8085DBF1486250E22858CC98A6819BC1C8");
                break;
            case -4080:
                ret = SdkUtils.unmask("39BE2D35471125499C5785831FFE656383CA6E2694F897C099FD4F3551EE35199ED4A28B");
                break;
            case -4079:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2E93AD81CCCAF55E7950E366119298B3879AC1BB8109D059ADD4A566026EEDCB5F7F54FC");
                break;
            case -4078:
                ret = SdkUtils.unmask("39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661D92D9A5839A85DFA120B97D84E2D602384CD0EF774260AF034A8FE4E3A8BF23");
                break;
            case -4077:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A728178898A38A9B889CA93AFC6DCCF399660563FC9F556441FD15418FB0CE8F9F19022745D8");
                break;
            case -4076:
                ret = SdkUtils.unmask("39BE2D3540340B65A262F6835CFD7E65C6C27822C0E49685D0FA5F7A47F5231B88");
                break;
            case -4075:
                ret = SdkUtils.unmask("39BE2D35690820589B0EC1B50AF8746383CD683389FB84D1D0FB52355CF4661C95CBA68D93849BE827F72998EF93663542DEF6665060DC505C9EE4FEAFB63721");
                break;
            case -4074:
                ret = SdkUtils.unmask("39BE2D3574112D58944CD7BD5CF07472CADA6A3389E28B85D2F145355CF4661192CEA6839685DFAA2BFA6899F49366187FB9DC577F5DE0040F99F5AAB0B93C3B0277FFDBE097AD158C855DA10225DF0BC24C4DED69FA0FE458E6");
                break;
            case -4073:
                ret = SdkUtils.unmask("39BE2D3577092D589B4085A619F26369D18C68288EF984CCD7F158355CE9660C94DDE79C9A828ABA2BB96A84E698281467B9D2536240EE174ADBF9F9E6B63F264673FACBE5DBEC0682CC47BA1325D911D44C5EF763EF0DF348EFFA13F2E60438CA5FE1E900823D");
                break;
            case -4072:
                ret = SdkUtils.unmask("39BE2D356E1C25409051C0B117B16472C2D87E34C0E49685D0FA4A7459EE22");
                break;
            case -4071:
                ret = SdkUtils.unmask("39BE2D3577142B429357D0A219B1786083D86322C0FE80C6CCE6593556EF271692DDABCF92848CBB2FFE6CCCEE85661865EFDE5A7857");
                break;
            case -4070:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C614CF7235895CBE786918290BA3CFC6A98");
                break;
            case -4069:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7950E9210C9498AE9CDF8891AB21EB7B89E482");
                break;
            case -4068:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C735AF52B198898AE9CDF8891AB21EB7B89E482");
                break;
            case -4067:
                ret = SdkUtils.unmask("39BE2D3577182F59804685B314F07968C6C02B2A85FE96C4DEF11C7C46A7280D90D4");
                break;
            case -4066:
                ret = SdkUtils.unmask("39BE2D3540340B65A262F6835CF86426CDC37F6790EC96D6CEFB4E7115F7341788DDA49B9A85");
                break;
            case -4065:
                ret = SdkUtils.unmask("39BE2D35601C384DD245CCB510F56426C2DE6E678EE29185DAFB52615CE0331789CB");
                break;
            case -4064:
                ret = SdkUtils.unmask("39BE2D3574112D58944CD7BD5CF77E68C4C9793792E48BD199FD4F355BE8325898DDA18691849B");
                break;
            case -4063:
                ret = SdkUtils.unmask("39BE2D35701227499C03C1B50EF86167D7C56429C0E49685D7FB483546F2360893CAB38A9B");
                break;
            case -4056:
                ret = SdkUtils.unmask("39BE2D356D133C598603C1B108F0376AC6C26C3388AD8CD699FD52765AF5341D9FCC");
                break;
            case -4055:
                ret = SdkUtils.unmask("39BE2D356D133C598603C1B108F0376FD08C65328CE1");
                break;
            case -4054:
                ret = SdkUtils.unmask("39BE2D356F18350C9E46CBB708F9376FD08C622983E297D7DCF748");
                break;
            case -4053:
                ret = SdkUtils.unmask("39BE2D356F18350C9B5085BE09FD7B");
                break;
            case -4052:
                ret = SdkUtils.unmask("39BE2D35670F355C864C85BD13F57226CADF2B2E8EFB84C9D0F0");
                break;
            case -4051:
                ret = SdkUtils.unmask("39BE2D35670F355C864C85BD19F27F67CDC5782AC0E49685D0FA4A7459EE22");
                break;
            case -4039:
                ret = SdkUtils.unmask("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E9661499D6A09B97C196BB6EF0678FE884341468ED");
                break;
            case -4038:
                ret = SdkUtils.unmask("22B82D356B1B6C589A4685B41DE57626C5C56E2B84FEC5D1D6B44F7C52E966118F98A99A938D");
                break;
            case -4037:
                ret = SdkUtils.unmask("39BE2D356A08214E975185BF1AB17367D7CD2B2189E889C1CAB4487A15F42F1F9298AE9CDF8891BE2FF56088");
                break;
            case -4036:
                ret = SdkUtils.unmask("39BE2D35601C384DD245CCB510F56426C2DE792699AD8CD699FA497959");
                break;
            case -4035:
                ret = SdkUtils.unmask("39BE2D3567152D409E46CBB719B17B63CDCB7F2FC0E49685D0FA5F7A47F5231B88");
                break;
            case -4034:
                ret = SdkUtils.unmask("39BE2D3567152D409E46CBB719B17E7583C27E2B8C");
                break;
            case -4033:
                ret = SdkUtils.unmask("39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCCAB4587C46E6241499DC");
                break;
            case -4032:
                ret = SdkUtils.unmask("39BE2D35670F355C864C85B10CE17B6FC0CD7F2E8FE3C5CCD7F0596D15EE355895D6B18E93889B");
                break;
            case -4031:
                ret = SdkUtils.unmask("39BE2D3540340B65A262F6835CE26367D7D9786789FEC5CCD7E25D795CE3665092D7B3CF9E828BA138F87D89E3D629032BF5D0557A56EB59");
                break;
            case -4030:
                ret = SdkUtils.unmask("39BE2D35650D3C409B40C4A415FE7926CADF2B2B8FEE8EC0DDB45D7341E2345888D7A8CF928091B16EED7B85E285660662EDD7167013F8024095F7AAB6B923211179F9DA");
                break;
            case -4029:
                ret = SdkUtils.unmask("39BE2D35741C3F5F854CD7B45CF27668CDC37F6782E8C5D3D8F8557154F3231C");
                break;
            case -4028:
                ret = SdkUtils.unmask("39BE2D35741C3F5F854CD7B45CF86426D4C96A2C");
                break;
            case -4027:
                ret = SdkUtils.unmask("39BE2D35741C3F5F854CD7B45CF86426D7C364678CE28BC2");
                break;
            case -4026:
                ret = SdkUtils.unmask("39BE2D35741C3F5F854CD7B45CF86426D7C3646793E58AD7CD");
                break;
            case -4025:
                ret = SdkUtils.unmask("39BE2D35741C3F5F854CD7B45CF86426CDD9672B");
                break;
            case -4024:
                ret = SdkUtils.unmask("39BE2D35650D3C409B40C4A415FE7926CBCD786782E880CB99F853765EE2225895D6E78EDF939AA92DED609AE6822F1E65B9DC576256");
                break;
            case -4023:
                ret = SdkUtils.unmask("39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CCD7E25D795CE3");
                break;
            case -4022:
                ret = SdkUtils.unmask("39BE2D35670821599E42D1B90AF43775CAD66E678FEBC5D1D1F11C7456F32F0E9DCCAE8091C18FA93DEA7E83F592661065FD9F427956AF1E4095F3EFE6B123721279E49EECDEAB1ACDC45FBB1B6CC24591591FB72CFB1DE348F8F3");
                break;
            case -4021:
                ret = SdkUtils.unmask("39BE2D355C381E6FD245CAA211F06326CADF2B2E8EEE8AD7CBF15F61");
                break;
            case -4020:
                ret = SdkUtils.unmask("39BE2D355C381E6FD24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61");
                break;
            case -4019:
                ret = SdkUtils.unmask("39BE2D355C3B0D68D245CAA211F06326CADF2B2E8EEE8AD7CBF15F61");
                break;
            case -4018:
                ret = SdkUtils.unmask("39BE2D355C3B0D68D24FC0BE1BE57F26CADF2B2E8EEE8AD7CBF15F61");
                break;
            case -4017:
                ret = SdkUtils.unmask("39BE2D355C3B0D68D24AD6F012E47B6A");
                break;
            case -4016:
                ret = SdkUtils.unmask("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F566118F98AE81898093A12A");
                break;
            case -4015:
                ret = SdkUtils.unmask("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661E93CAAA8E8BC196BB6EF0678FE884341468ED");
                break;
            case -4014:
                ret = SdkUtils.unmask("39BE2D35610B29428603D7B51DF2636FD5CD7F2E8FE3C5C6D6E1526150F5661499D6A09B97C196BB6EF0678FE884341468ED");
                break;
            case -4013:
                ret = SdkUtils.unmask("39BE2D35651E38458442D1B913FF3765CCC86E6786E297C8D8E01C7C46A72F169FD7B59D9A828B");
                break;
            case -4012:
                ret = SdkUtils.unmask("39BE2D35651E38458442D1B913FF3765CCC86E678CE88BC2CDFC1C7C46A72F169FD7B59D9A828B");
                break;
            case -4011:
                ret = SdkUtils.unmask("39BE2D35651E38458442D1B913FF3765CCC86E6789FEC5CBCCF850");
                break;
            case -4010:
                ret = SdkUtils.unmask("39BE2D3577183E45934F85BE09FC7563D18C67228EEA91CD99FD4F355CE925178ECAA28C8B");
                break;
            case -4009:
                ret = SdkUtils.unmask("39BE2D3577183E45934F85BE09FC7563D18C6234C0E390C9D5");
                break;
            case -4008:
                ret = SdkUtils.unmask("39BE2D3561132F5E8B53D1B913FF376DC6D52B2B85E382D1D1B4556615EE281B93CAB58A9C95");
                break;
            case -4007:
                ret = SdkUtils.unmask("39BE2D3561132F5E8B53D1B913FF376DC6D52B2E93AD8BD0D5F8");
                break;
            case -4006:
                ret = SdkUtils.unmask("39BE2D356004224D9F4AC6F00AF47472CCDE2B218FFF88C4CDB4556615EE281B93CAB58A9C95DF");
                break;
            case -4005:
                ret = SdkUtils.unmask("39BE2D356004224D9F4AC6F00AF47472CCDE2B2B85E382D1D1B4556615EE281B93CAB58A9C95");
                break;
            case -4004:
                ret = SdkUtils.unmask("39BE2D356004224D9F4AC6F00AF47472CCDE2B2E93AD8BD0D5F8");
                break;
            case -4003:
                ret = SdkUtils.unmask("39BE2D3577092D589B4085A619F26369D18C6D2892E084D199FD4F355CE925178ECAA28C8B");
                break;
            case -4002:
                ret = SdkUtils.unmask("39BE2D3577092D589B4085A619F26369D18C67228EEA91CD99FD4F355CE925178ECAA28C8B");
                break;
            case -4001:
                ret = SdkUtils.unmask("39BE2D3577092D589B4085A619F26369D18C6234C0E390C9D5");
                break;
            default:
                ret = SdkUtils.unmask("38B8237B6B0A220C9751D7BF0EB17469C7C9");
                break;
        }
        return ret;
    }

    /**
     * Validates a full vector string as parsed by parseVector. For layout digits up to 7 the four
     * accepted lengths match 112 static-vector characters plus 14 serial characters plus an
     * activation code of 20, 16, 40 or 32, so 112 + 14 + 20 = 146. Later layouts accept 205 to
     * 1964 characters.
     */
    private static int checkLength(String serial) {
        int rc = 0;
        if (serial == null) {
            rc = -4017;
        } else if (SdkUtils.isHexString(serial) == false) {
            rc = -4019;
        } else if (serial.length() <= 4) {
            rc = -4018;
        } else {
            if ((byte) (serial.charAt(3) - '0') <= 7) {
                if (serial.length() != 146 && serial.length() != 142 && serial.length() != 166 && serial.length() != 158) rc = -4018;
            } else {
                if (serial.length() < 205 || serial.length() > 1964) rc = -4018;
            }
        }
        return rc;
    }

    /**
     * customType slots get type 5; otherwise the algorithm id with bit 25 cleared is matched
     * against fixed id sets for types 1 to 3, so ids differing only in that bit map alike.
     * Unmatched ids fall back to getSlotRole.
     */
    public static byte getSlotType(Slot slot) {
        byte slotType = 0;
        if (slot.settings.customType) slotType = 5;
        else {
            // Clearing bit 25 makes ids that differ only in that bit compare equal.
            long id = Codecs.ByteCodec.bytesToLong(slot.settings.algorithmId) & ~(1 << 25);
            if (id == 20992 || id == 59393) slotType = 1;
            else if (id == 255 || id == 721104) slotType = 2;
            else if (id == 1037056 || id == 458752 || id == 479232 || id == 196608 || id == 217088 || id == 5439488 || id == 6311936) slotType = 3;
            else slotType = getSlotRole(slot);
        }
        return slotType;
    }

    /**
     * Without staticData the record is loaded alone and its storage and structure versions are
     * forced to 7, with cryptoVersion 0 for version 7 and below and 7 otherwise; with staticData
     * the loaded versions stand. A 10-character appId replaces the serial number, while a
     * 7-character one is appended to its first three characters, so "ABC" plus "1234567" gives
     * "ABC1234567".
     */
    static DigipassEngine loadEngine(byte[] deviceData, byte[] staticData, String appId) throws EngineException {
        DigipassEngine engine = null;
        if (staticData == null) {
            engine = EngineFactory.load(deviceData);
            engine.state.storageVersion = 7;
            if (engine.params.version <= 7) engine.state.cryptoVersion = 0;
            else engine.state.cryptoVersion = 7;
            engine.state.structureVersion = 7;
        } else {
            engine = EngineFactory.loadWith(deviceData, staticData);
        }
        if (appId.length() == 10) engine.params.serialNumber = appId;
        else engine.params.serialNumber = engine.params.serialNumber.substring(0, 3) + appId;
        return engine;
    }

    /**
     * For v6 challenges the 16-byte params array itself is the seed, and it also configures the
     * engine; otherwise the seed is computed from the challenge and slot selector. Errors return a
     * result without a key.
     */
    static ChallengeUtil.ChallengeResult prepareChallenge(DigipassEngine engine, byte[] challenge, int challengeLen,
            byte[] params, boolean v6Challenge, String slotSelector) {
        ChallengeUtil.ChallengeResult ret = null;
        byte[] seed = null;
        if (v6Challenge) {
            // checkSeedLength gives -4007 for null params and -4008 for any length other than 16.
            int rc = checkSeedLength(params);
            if (rc != 0) {
                ret = new ChallengeUtil.ChallengeResult(rc, null);
                return ret;
            }
            seed = new byte[16];
            System.arraycopy(params, 0, seed, 0, 16);
            ChallengeUtil.configure(engine, null, 0, null, 0, params, null);
        } else {
            ret = ChallengeUtil.computeKey(challenge, challengeLen, engine, slotSelector);
            if (ret.getReturnCode() != 0) {
                return ret;
            }
            seed = ret.key;
        }
        return new ChallengeUtil.ChallengeResult(0, seed);
    }

    /**
     * Compares the last character with the check digit computed over the rest, in decimal mode
     * when hex is false. An empty input throws from charAt, which the public entry points turn
     * into -4999.
     */
    private static boolean checkChecksum(String input, boolean hex) {
        char checksum = input.charAt(input.length() - 1);
        String body = input.substring(0, input.length() - 1);
        return checksum == (char) computeCheckDigit(body.getBytes(), body.length(), !hex);
    }

    /**
     * Decrypts the hex substring from offset to offset plus length and returns the plaintext as
     * hex, wiping the intermediate byte arrays.
     */
    private static String decryptSegment(String input, byte[] key, byte mode, int offset, int length) {
        String segment = input.substring(offset, length + offset);
        byte[] bytes = SdkUtils.hexToBytes(segment);
        byte[] decrypted = SdkUtils.decrypt((byte) 2, mode, key, null, bytes).getData();
        String ret = SdkUtils.bytesToHex(decrypted);
        SdkUtils.wipe(bytes);
        SdkUtils.wipe(decrypted);
        return ret;
    }

    /**
     * The no-argument form carries -4020, the code used for a malformed encrypted response.
     */
    static final class DecodeResult {
        int code;

        String value;

        public DecodeResult() {
            this(-4020, null);
        }

        public DecodeResult(int code, String response) {
            this.code = code;
            this.value = response;
        }
    }

    /**
     * The response starts with one hex length digit per counted slot, followed by encrypted hex.
     * After decryption the output keeps the length digits and appends each slot's slice; with
     * lengths "34" the first three plaintext characters go to slot one and the next four to slot
     * two, which updateCounters later re-reads.
     */
    private static DecodeResult decodeResponse(DigipassEngine engine, String response, byte[] key, boolean dualSlot) {
        String decoded = null;
        if (SdkUtils.isEmpty(response) == false) {
            int slotCount = 0;
            // dualSlot counts as one slot; otherwise the enabled, primary, synchronizable slots
            // are counted.
            if (dualSlot) {
                slotCount = 1;
            } else {
                Slot[] slots = engine.slots;
                for (int i = 0; i < engine.channelCount; i++) {
                    if (slots[i].enabled && !slots[i].secondary && slots[i].settings.synchronizable) {
                        slotCount += 1;
                        slotCount = (byte) slotCount;
                    }
                }
            }
            // Fewer characters than length digits yields -4020.
            if (response.length() < slotCount) return new DecodeResult();
            String lengths = response.substring(0, slotCount);
            String encrypted = response.substring(slotCount);
            boolean isEven = true;
            if (encrypted.length() % 2 != 0) {
                isEven = false;
            }
            // an odd number of hex digits is padded to whole bytes
            byte[] encArray = SdkUtils.hexToBytes(isEven ? encrypted : encrypted + "0");
            // Version 7 and below need exactly 32 encrypted bytes, that is 64 hex digits.
            if (engine.params.version <= 7 && encArray.length != 32) {
                SdkUtils.wipe(encArray);
                return new DecodeResult();
            }
            // Decrypt mode 2 applies to version 7 and below, mode 3 to later versions.
            byte opmode = 2;
            if (engine.params.version <= 7) opmode = 2;
            else opmode = 3;
            byte[] hks = SdkUtils.decrypt((byte) 2, opmode, key, null, encArray).getData();
            String hksStr = SdkUtils.bytesToHex(hks);
            // Drops the padding digit added before decryption so slices line up with the original
            // digit count.
            if (isEven == false) hksStr = hksStr.substring(0, hksStr.length() - 1);
            StringBuffer buffer = new StringBuffer(lengths);
            int start = 0;
            for (int i = 0; i < slotCount; i++) {
                // Each length digit is read as hex, 0 to 15; a non-hex digit throws
                // NumberFormatException.
                int end = Integer.parseInt("" + lengths.charAt(i), 16) + start;
                // An overrun returns the undecoded response with code 0 for version 7 and below,
                // and -4020 for later versions.
                if (end > hksStr.length()) {
                    SdkUtils.wipe(encArray);
                    SdkUtils.wipe(hks);
                    if (engine.params.version <= 7) {
                        return new DecodeResult(0, response);
                    } else {
                        return new DecodeResult();
                    }
                }
                buffer.append(hksStr.substring(start, end));
                start = end;
            }
            decoded = buffer.toString();
            SdkUtils.wipe(encArray);
            SdkUtils.wipe(hks);
        }
        // An empty response yields code 0 with a null value, which later reaches updateCounters as
        // an empty selector.
        return new DecodeResult(0, decoded);
    }

    /**
     * value holds the activation code and extra holds the response or counter selector; both are
     * nulled before doAuthenticate returns.
     */
    static final class DerivedResult {
        int code;
        String value, extra;

        public DerivedResult(int code, String value, String extra) {
            this.code = code;
            this.value = value;
            this.extra = extra;
        }

        public DerivedResult(int code) {
            this(code, null, null);
        }
    }

    /**
     * Keeps the activation and key codes in one place so doAuthenticate can null them on its exit
     * paths.
     */
    static final class CodePair {
        String activationCode;

        String keyCode;

        public CodePair(String activationCode, String keyCode) {
            this.activationCode = activationCode;
            this.keyCode = keyCode;
        }
    }

    /**
     * Builds an 8-byte diversifier from the 10-character serial: bytes 0 to 2 as they are, the
     * sums of pairs 3+4, 5+6 and 7+8 (wrapping in a byte), then bytes 8 and 9. For "ABC1234567",
     * '1'+'2' gives 99, '3'+'4' 103 and '5'+'6' 107, followed by '6' and '7'. A serial shorter
     * than 10 bytes throws.
     */
    private static byte[] deriveKey(DigipassEngine engine, byte[] seed, boolean isMode2) {
        byte[] results = null;
        byte[] serial = engine.params.serialNumber.getBytes();
        byte[] diversifier = { serial[0],
                serial[1],
                serial[2],
                (byte) (serial[3] + serial[4]),
                (byte) (serial[5] + serial[6]),
                (byte) (serial[7] + serial[8]),
                serial[8],
                serial[9]
        };
        // Mode 2 encrypts the input under params.encryptedKey, parity-adjusting the result for
        // version 7 and below; otherwise the input is decrypted.
        if (isMode2) {
            results = SdkUtils.encrypt((byte) 2, (byte) 2, engine.params.encryptedKey, diversifier, seed).getData();
            if (engine.params.version <= 7) {
                ParityUtil.adjust(results);
            }
        } else {
            results = SdkUtils.decrypt((byte) 2, (byte) 2, engine.params.encryptedKey, diversifier, seed).getData();
        }
        return results;
    }

    /**
     * Carries either an error code or the decoded record bytes between the checks in authenticate
     * and the call to doAuthenticate.
     */
    static final class SeedResult {
        int code;

        byte[] data;

        public SeedResult(int code, byte[] seed) {
            this.code = code;
            this.data = seed;
        }

        public SeedResult(int code) {
            this(code, null);
        }
    }

    // a key without valid parity means the activation data was decrypted with a wrong password
    private static AuthResult checkParity(byte[] seed, DigipassEngine engine) {
        // Only versions below 8 are checked: the key is copied, the copy parity-adjusted, and any
        // differing byte marks a failure.
        AuthResult ret = null;
        boolean processNormally = true;
        if (engine.params.version < 8) {
            byte[] magicSynConstant = new byte[seed.length];
            System.arraycopy(seed, 0, magicSynConstant, 0, seed.length);
            // Stays true only if every byte already equals its parity-adjusted value.
            Boolean needRS = (Boolean) Boolean.valueOf(true);
            ParityUtil.adjust(magicSynConstant);
            for (int i = 0; i < seed.length; i++) {
                if (seed[i] != magicSynConstant[i]) {
                    needRS = (Boolean) Boolean.valueOf(false);
                    break;
                }
            }
            SdkUtils.wipe(magicSynConstant);
            if (!needRS.booleanValue()) {
                // On failure: an unactivated record (status 0) or a zero try limit returns -4023
                // with no counting; remaining tries are decremented, so 3 becomes 2 and -4023
                // carries 2; when none remain, lock policy 0 wipes secrets, sets status 2 and
                // returns -4024, while any other policy sets status 3 and lets authentication
                // continue.
                if (engine.state.status == (byte) 0) {
                    ret = errorResult(-4023);
                } else if (engine.params.passwordTryLimit == 0)
                    ret = errorResult(-4023);
                else if (engine.state.passwordTriesLeft > 0) {
                    engine.state.passwordTriesLeft -= 1;
                    ret = stateResult(-4023, engine, engine.state.passwordTriesLeft);
                } else if (engine.params.lockPolicy == 0) {
                    engine.clearSecrets();
                    engine.state.status = 2;
                    ret = stateResult(-4024, engine, 0);
                } else {
                    engine.state.status = 3;
                }
                processNormally = false;
            }
        }
        // Reached for versions 8 and above and for keys whose parity matched.
        if (processNormally) engine.state.status = 1;
        return ret;
    }

    /**
     * Delegates to the selector-first overload with the arguments reordered.
     */
    private static int updateCounters(DigipassEngine engine, String selector, boolean usesPin, boolean dualSlot) {
        return updateCounters(selector, engine, usesPin, dualSlot);
    }

    /**
     * Reads counters from a selector laid out like decodeResponse's output: one hex length digit
     * per enabled, synchronizable slot on the selected side, then the counter digits. A counter
     * only raises a slot's eventCounter, never lowers it: selector "21F" with one slot parses 0x1F
     * = 31, lifting 20 to 31 but leaving 40 unchanged.
     */
    private static int updateCounters(String selector, DigipassEngine engine, boolean usesPin, boolean dualSlot) {
        if (SdkUtils.isEmpty(selector) == false) {
            byte[] slotIndex = new byte[8];
            Slot[] slots = engine.slots;
            byte slotCount = 0;
            for (int i = 0; i < engine.channelCount; i++) {
                if (slots[i].enabled && slots[i].settings.synchronizable
                        && (dualSlot && slots[i].secondary || !dualSlot && !slots[i].secondary)) {
                    slotIndex[slotCount] = slots[i].id;
                    slotCount = (byte) (slotCount + 1);
                }
            }
            // A selector shorter than its length digits is rejected with -4014.
            if (selector.length() < slotCount) return -4014;
            String lengthIndication = selector.substring(0, slotCount);
            String counters = selector.substring(slotCount);
            int pos = 0;
            for (int i = 0; i < slotCount; i++) {
                int end = Integer.parseInt("" + lengthIndication.charAt(i), 16) + pos;
                if (end > counters.length()) {
                    // Version 7 and below tolerate an overrun when a password is in use and report
                    // success, leaving the remaining counters unchanged.
                    if (engine.params.version <= 7 && usesPin) return 0;
                    return -4014;
                }
                String counter = counters.substring(pos, end);
                byte id = slotIndex[i];
                long endValue = Long.parseLong(counter, 16);
                if (endValue > engine.findSlot(id).eventCounter)
                    engine.findSlot(id).eventCounter = endValue;
                pos = end;
            }
        }
        return 0;
    }

    /**
     * Splits a full vector into static vector, serial number and activation code, then
     * authenticates with the serial as appId, the activation code as response, keyCode as pin1,
     * password as pin2 and passwordPrefix as the pre-encoded input.
     */
    public static AuthResult authenticateFromVector(String vector, String keyCode, String password,
            String passwordPrefix, byte[] challenge, int challengeLen, byte[] params, boolean v6Challenge,
            boolean dualSlot, String slotSelector, byte[] loadedState) {
        AuthResult ret = null;
        try {
            ChallengeUtil.validate(challenge, challengeLen);
            ParseResult parsed = parseVector(vector, password, passwordPrefix, loadedState);
            if (parsed.code != 0) return errorResult(parsed.code);
            ret = doAuthenticate(parsed.serialNumber, parsed.activationCode, keyCode, password, passwordPrefix,
                    challenge, challengeLen, params, v6Challenge, dualSlot, slotSelector, parsed.staticVector,
                    loadedState);
        } catch (EngineException e) {
            ret = errorResult(e.getCode());
        } catch (Exception e) {
            ret = exceptionResult(e);
        }
        return ret;
    }

    private static AuthResult exceptionResult(Throwable e) {
        return new AuthResult(-4999, e);
    }

    /**
     * value is extra data for the caller; checkParity uses it for the remaining password tries.
     */
    private static AuthResult stateResult(int code, DigipassEngine engine, int value) {
        return new AuthResult(code, engine.state.status, EngineFactory.export(engine), value);
    }

    // the vector holds the static vector, followed by the serial number and the activation code
    private static ParseResult parseVector(String vector, String password, String passwordPrefix, byte[] loadedState) {
        // Length and format are checked first, then the loaded state size for the layout, then the
        // combined password length against 512.
        int rc = checkLength(vector);
        int i = 0;
        if (rc == 0) {
            if ((byte) (vector.charAt(3) - '0') <= 7 ? loadedState != null && loadedState.length != 56
                    : loadedState != null && (loadedState.length < 80 || loadedState.length > 306)) {
                rc = -4005;
            } else if ((SdkUtils.isEmpty(password) ? 0 : password.length())
                    + (SdkUtils.isEmpty(passwordPrefix) ? 0 : passwordPrefix.length()) > 512) {
                rc = -4022;
            } else {
                rc = 0;
            }
        }
        if (rc != 0) {
            return new ParseResult(rc);
        }
        try {
            byte[] staticVector = extractStaticVector(vector);
            // Byte 1 of the static vector is the version; its low hex digit is the fourth
            // character tested by checkLength.
            byte version = staticVector[1];
            int two = 2;
            int step;
            // Version 7 and below store each of the seven serial characters as two hex digits and
            // take the second one, so "31323334353637" yields "1234567"; later versions store the
            // seven characters directly.
            if (version <= 7) {
                step = 2;
            } else {
                step = 1;
            }
            int offset = version <= 7 ? 1 : 0;
            int start = staticVector.length << 1;
            int span = step * 7;
            int length = vector.length();
            int end = start + span;
            if (length < end) {
                throw new EngineException(-4018);
            }
            String part = vector.substring(start, end);
            StringBuffer buffer = new StringBuffer();
            for (; i < span; i += step) {
                buffer.append(part.charAt(i + offset));
            }
            String serialNumber = buffer.toString();
            // The serial spans 14 characters for version 7 and below and 7 otherwise; everything
            // after it is the activation code.
            int serialLength = 7 * (staticVector[1] > 7 ? 1 : two);
            int codeStart = (staticVector.length << 1) + serialLength;
            if (vector.length() < codeStart) {
                throw new EngineException(-4018);
            }
            String activationCode = vector.substring(codeStart);
            return new ParseResult(rc, staticVector, serialNumber, activationCode);
        } catch (EngineException e) {
            return new ParseResult(e.getCode());
        }
    }

    /**
     * Wipes every key array held in params and state; doAuthenticate calls it before each of its
     * returns, so the engine cannot be reused for key operations afterwards.
     */
    public final void clearSecrets() {
        SdkUtils.wipe(state.primaryPinKey);
        SdkUtils.wipe(state.primaryKey);
        SdkUtils.wipe(state.secondaryPinKey);
        SdkUtils.wipe(state.secondaryKey);
        SdkUtils.wipe(params.encryptedKey);
        SdkUtils.wipe(state.channelKey);
        SdkUtils.wipe(state.channelMacKey);
        SdkUtils.wipe(state.storageKey);
        SdkUtils.wipe(state.storageMacKey);
    }

    /**
     * Id 100 selects the dedicated slot; other ids are searched among the slots in use, returning
     * null when none matches.
     */
    public final Slot findSlot(int slotId) {
        Slot slot = null;
        if (slotId == 100) {
            slot = dedicatedSlot;
        } else {
            for (int i = 0; i < channelCount; i++) {
                if (slots[i].id == slotId) {
                    slot = slots[i];
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * Enables or disables one slot and returns the exported state; the engine must be active, and
     * the id must lie between 1 and channelCount. The range check uses the number while findSlot
     * matches the slot's id field.
     */
    public static EngineResult setSlotFlag(byte[] data, byte[] state, int slotId, boolean flag) {
        EngineResult ret = null;
        try {
            DigipassEngine engine = EngineFactory.loadWith(data, state);
            if (engine.isActive() == false) {
                ret = new EngineResult(-4031, EngineFactory.export(engine));
            } else if (slotId <= 0 || slotId > engine.channelCount) {
                ret = new EngineResult(-4032, EngineFactory.export(engine));
            } else {
                Slot slot = engine.findSlot(slotId);
                slot.enabled = flag;
                ret = new EngineResult(0, EngineFactory.export(engine));
            }
        } catch (EngineException e) {
            ret = new EngineResult(e.getCode());
        } catch (Exception e) {
            ret = new EngineResult(-4999, e);
        }
        return ret;
    }

    /**
     * Result is in seconds and negative once futureEpoch has passed.
     */
    public static long secondsUntil(long futureEpoch) {
        return futureEpoch - System.currentTimeMillis() / 1000;
    }

    public static int checkSeedLength(byte[] seed) {
        int rc = 0;
        if (seed == null) {
            rc = -4007;
        }
        else if (seed.length != 16) {
            rc = -4008;
        }
        return rc;
    }

    /**
     * Computes a check digit over the first length input characters, in base 10 or 16, returning
     * -1 for null or short input or an invalid digit. With digit values 1 and 2 in decimal: 10+1 =
     * 11 reduces to 1, doubled to 2; 2+2 = 4, doubled to 8; 11 - 8 = 3 gives '3'.
     */
    public static byte computeCheckDigit(byte[] input, int length, boolean decimal) {
        if (input == null || input.length < length) {
            return (byte) -1;
        }
        byte maxValue = decimal ? (byte) 10 : (byte) 16;
        byte xoredValue = (byte) (maxValue + 1);
        byte shiftedValue = maxValue;
        for (int i = 0; i < length; i++) {
            byte temp = Codecs.ByteCodec.digitValue(input[i]);
            if (temp < 0) {
                return (byte) -1;
            }
            byte total = (byte) (shiftedValue + temp);
            // Each step reduces the sum modulo maxValue and the doubled value modulo maxValue + 1.
            if (total > maxValue) {
                total = (byte) (total - maxValue);
            }
            shiftedValue = (byte) (total << 1);
            if (shiftedValue > xoredValue) {
                shiftedValue = (byte) (shiftedValue - xoredValue);
            }
        }
        int result = (byte) (xoredValue - shiftedValue);
        // A result equal to maxValue is written as zero, so the digit stays within one character.
        if (result == maxValue) {
            result = 0;
        }
        // Values below 10 become '0' to '9' and larger values become 'A' onwards.
        if (result < 10) {
            result += 48;
        } else {
            result += 65;
            result -= 10;
        }
        return (byte) result;
    }

    /**
     * No entries gives role 1; a single entry whose current value equals its reference, or a
     * pinless slot, gives 2; otherwise 4 when the first current value is 0 and the initial counter
     * is 0, and 3 in every other case.
     */
    public static byte getSlotRole(Slot slot) {
        if (slot.entryCount == 0) {
            return 1;
        }
        if (slot.entryCount != 1 || slot.currentValues[0] != slot.referenceValues[0]) {
            SlotSettings settings = slot.settings;
            if (!settings.pinless) {
                if (slot.entryCount <= 0 || slot.currentValues[0] != 0) {
                    return 3;
                }
                if (settings.initialCounter == 0) {
                    return 4;
                }
                return 3;
            }
        }
        return 2;
    }

    /**
     * Returns false when the engine lacks device-code support or when no slot is on the chosen
     * side. Each slot on that side must be of type 1 to 4, need no challenge, not use extended
     * size and be device-code capable; the first slot that fails ends the scan with false. The
     * non-short-circuit operators evaluate every term.
     */
    public static boolean supportsDeviceCode(DigipassEngine engine, boolean target) {
        if (!engine.params.deviceCodeSupported) {
            return false;
        }
        Slot[] slots = engine.slots;
        boolean supported = false;
        for (int i = 0; i < engine.channelCount; i++) {
            Slot slot = slots[i];
            if (target && slot.secondary || !target && !slot.secondary) {
                byte temp = getSlotType(slot);
                boolean knownType = (temp == (byte) 3)
                        | ((temp == (byte) 1)
                        | (temp == (byte) 2)
                        | (temp == (byte) 4));
                SlotSettings settings = slot.settings;
                supported = knownType & !settings.requiresChallenge & !settings.extendedSize
                        & settings.deviceCodeCapable;
                if (!supported) {
                    return supported;
                }
            }
        }
        return supported;
    }

    /**
     * Hashes staticData and reduces the first four bytes to a device code, returning null when
     * staticData is empty or neither multi-device mode nor the enabling flag applies. The flag is
     * set by a v6 challenge, or by device codes being enabled while supportsDeviceCode holds for
     * the slot's side.
     */
    public static byte[] computeDeviceCode(DigipassEngine engine, Slot slot, String staticData, boolean v6Challenge) {
        boolean flagsAreSet = supportsDeviceCode(engine, slot.secondary);
        boolean pinStateJustChanged;
        if ((!v6Challenge) && (!engine.state.deviceCodeEnabled || !flagsAreSet)) {
            pinStateJustChanged = false;
        } else {
            pinStateJustChanged = true;
        }
        byte[] otpArray = null;
        if (SdkUtils.isEmpty(staticData) == false && (engine.params.multiDevice || pinStateJustChanged)) {
            byte[] hks = SdkUtils.hash((byte) 3, staticData.getBytes()).getData();
            long value = Codecs.ByteCodec.bytesToLong(Codecs.ByteCodec.subArray(hks, 0, 4));
            // Without a digit count the top bits are kept: 20 bits in multi-device mode shift
            // right by 17, keeping 15 bits, and adding the 5-bit sequence below restores 20.
            if (engine.params.deviceCodeDigits == 0) {
                value >>= 32 - engine.params.deviceCodeBits + (engine.params.multiDevice ? 5 : 0);
            }
            // the device sequence number takes the low five bits
            if (engine.params.multiDevice) {
                value = (value << 5) + engine.state.sequenceNumber;
            }
            // With a digit count the value is reduced modulo 10 to that power, so 6 digits keep it
            // below 1,000,000; in multi-device mode the sequence number is added before this
            // reduction.
            if (engine.params.deviceCodeDigits != 0) {
                long modulus = 1L;
                for (int i = 0; i < engine.params.deviceCodeDigits; i++) modulus *= 10;
                value %= modulus;
            }
            otpArray = Codecs.ByteCodec.longToBytes(value);
        }
        return otpArray;
    }

    /**
     * Carries parseVector's code and, on success, the three parts of the vector; the one-argument
     * form leaves the parts null.
     */
    static final class ParseResult {
        int code;

        byte[] staticVector;

        String serialNumber, activationCode;

        public ParseResult(int code) {
            this(code, null, null, null);
        }

        public ParseResult(int code, byte[] staticVector, String serialNumber, String activationCode) {
            this.code = code;
            this.staticVector = staticVector;
            this.serialNumber = serialNumber;
            this.activationCode = activationCode;
        }
    }

    /**
     * Copies a parsed event into EventData; three parser codes are remapped to engine codes, and
     * any other parser failure becomes -4999 carrying the parser's cause.
     */
    public static EventResult fromEvent(String event) {
        EventParseResult parse = SdkUtils.parseEvent(event);
        EventResult ret = null;
        if (parse.getReturnCode() == 0) {
            RawEvent eventWrapper = parse.getValue();
            EventData eventData = new EventData();
            eventData.mac = eventWrapper.mac;
            eventData.nonce = eventWrapper.nonce;
            eventData.encrypted = eventWrapper.encrypted;
            eventData.messageType = eventWrapper.messageType;
            eventData.payload = eventWrapper.payload;
            eventData.serialNumber = eventWrapper.serialNumber;
            eventData.protocolVersion = eventWrapper.protocolVersion;
            eventData.timestamp = eventWrapper.timestamp;
            eventData.counter = eventWrapper.counter;
            ret = new EventResult(0, eventData);
        } else {
            switch (parse.getReturnCode()) {
                case -4215: ret = new EventResult(-4069); break;
                case -4214: ret = new EventResult(-4068); break;
                case -4213: ret = new EventResult(-4067); break;
                default:    ret = new EventResult(-4999, parse.getCause()); break;
            }
        }
        return ret;
    }
}
