/*
 * Turns a device's static vector, and optionally its dynamic state, into a DigipassEngine, and
 * turns that engine's dynamic state back into bytes. load checks the static vector's length,
 * copies its header bytes into the engine's params, builds one Slot per slot record and then reads
 * the challenge-field table. loadWith must run load first, because the expected dynamic-state
 * length depends on the version that load reads; it then overwrites the engine state and each
 * slot's enabled flag and counter. export writes the same offsets that loadWith reads, so the two
 * must change together.
 */
package token.sdk.engine.core.model;

import com.cyvevex.digipass.sdk.obfuscated.DigipassEngine;

import java.nio.charset.StandardCharsets;

/**
 * Reads a device from its static vector and dynamic state, and writes its dynamic state back.
 * <p>
 * Static vector: [0] format, [1] version, [2..3] for version 8 and later the big-endian length
 * of what follows the first 4 bytes (56 bytes in all up to version 7, 91 to 958 after), [4] flags
 * (bit 0 hex codes, 1 check digit, 2 long primary code, 3 long secondary code, 4 multi-device,
 * 5 device code, 6 PIN check, 7 weak PIN check), [5] application type, [6] PIN minimum length,
 * [7] PIN maximum length, [8] PIN try limit, [9] password try limit, [10] lock policy, [11] key
 * index, [12] time step, [13] time shift, [14] device code bits, [15] device code digits,
 * [16] slot count (at most 3 up to version 7, 8 after), [17..26] serial number, [27..42] device
 * key, then 4 bytes a slot: id, flags (bit 0 secondary, 1 synchronizable, 2 time based,
 * 3 pinless, 4 custom type, 5 requires challenge, 6 device code capable, 7 needs extra key),
 * algorithm code, code length; after the slots, for each slot that requires a challenge, its
 * number of challenge fields and the longest each may be (a byte each).
 * <p>
 * Dynamic state (56 bytes up to version 7, 80 after): [0] status, [1] PIN tries left,
 * [2] password tries left, [3] flags (bit 0 challenge bound, 1 device code enabled,
 * 2 biometric, 3 password), [4] protection type, [5] sequence number, [6..21] primary key,
 * [22..37] secondary key, [38] enabled slots (bit i for slot i), then each slot's event counter
 * in 4 bytes.
 */
public final class EngineFactory {
    /**
     * Offset of the first 4-byte slot record: the device key ends at 27 + 16 = 43.
     */
    private static final int SLOTS = 43;
    /**
     * Offset of slot 0's event counter, right after the enabled-slots byte at 38, so slot i's
     * counter starts at 39 + 4i.
     */
    private static final int COUNTERS = 39;

    private EngineFactory() {
    }

    /**
     * A device as it is before its first activation.
     */
    public static DigipassEngine load(byte[] staticVector) throws EngineException {
        DigipassEngine engine = new DigipassEngine();
        EngineParams params = engine.params;
        // Versions up to 7 use the fixed 56-byte layout, and later versions use the variable one.
        boolean fixed = staticVector.length >= 2 && staticVector[1] <= 7;
        // The ternary binds looser than ||, so all three tests after the colon apply only to
        // version 8 and later: a 91-byte vector must carry 0x00 0x57 in bytes 2 and 3, since 91 -
        // 4 = 87.
        if (fixed ? staticVector.length != 56 : staticVector.length < 91 || staticVector.length > 958
                || ((staticVector[2] & 255) << 8 | (staticVector[3] & 255)) != staticVector.length - 4) {
            throw new EngineException(-4002);
        }
        params.version = staticVector[1];
        int flags = staticVector[4];
        params.hexCodes = (flags & 1) != 0;
        params.checkDigit = (flags & 2) != 0;
        params.longPrimaryCode = (flags & 4) != 0;
        params.longSecondaryCode = (flags & 8) != 0;
        params.multiDevice = (flags & 16) != 0;
        params.deviceCodeSupported = (flags & 32) != 0;
        params.pinCheckEnabled = (flags & 64) != 0;
        params.weakPinCheck = (flags & 128) != 0;
        params.applicationType = staticVector[5] & 255;
        params.pinMinimumLength = staticVector[6] & 255;
        params.pinMaximumLength = staticVector[7] & 255;
        params.pinTryLimit = staticVector[8] & 255;
        params.passwordTryLimit = staticVector[9] & 255;
        params.lockPolicy = staticVector[10] & 255;
        params.keyIndex = staticVector[11] & 255;
        params.timeStep = staticVector[12] & 255;
        params.timeShift = staticVector[13];
        params.deviceCodeBits = staticVector[14] & 255;
        params.deviceCodeDigits = staticVector[15] & 255;
        engine.channelCount = staticVector[16] & 255;
        // Checked before the slot loop because each slot reads 4 bytes from 43 on; the limits keep
        // the last record inside the vector: 43 + 12 = 55 < 56, or 43 + 32 = 75 < 91.
        if (engine.channelCount > (fixed ? 3 : 8)) {
            throw new EngineException(-4002);
        }
        // Bytes 17 to 26 become the serial as ASCII with nothing trimmed, so any padding stays in
        // the string.
        params.serialNumber = new String(staticVector, 17, 10, StandardCharsets.US_ASCII);
        params.encryptedKey = new byte[16];
        System.arraycopy(staticVector, 27, params.encryptedKey, 0, 16);
        for (int i = 0; i < engine.channelCount; i++) {
            Slot slot = new Slot();
            // For example, slot 2 starts at 43 + 8 = 51.
            int at = SLOTS + 4 * i;
            int slotFlags = staticVector[at + 1];
            slot.id = staticVector[at];
            slot.index = i;
            slot.enabled = true;
            slot.secondary = (slotFlags & 1) != 0;
            slot.settings.synchronizable = (slotFlags & 2) != 0;
            slot.timeBased = (slotFlags & 4) != 0;
            slot.settings.pinless = (slotFlags & 8) != 0;
            slot.settings.customType = (slotFlags & 16) != 0;
            slot.settings.requiresChallenge = (slotFlags & 32) != 0;
            slot.settings.deviceCodeCapable = (slotFlags & 64) != 0;
            slot.needsExtraKey = (slotFlags & 128) != 0;
            slot.algorithmCode = staticVector[at + 2];
            // The int algorithmCode and the one-byte algorithmId carry the same raw, signed byte.
            slot.settings.algorithmId = new byte[] {staticVector[at + 2]};
            slot.settings.codeLength = staticVector[at + 3];
            // The response length starts equal to the code length.
            slot.responseLength = slot.settings.codeLength;
            engine.getSlots()[i] = slot;
        }
        // the challenge fields of the slots that require a challenge: a count, then each field's
        // longest length
        int at = SLOTS + 4 * engine.channelCount;
        for (int i = 0; i < engine.channelCount; i++) {
            Slot slot = engine.getSlots()[i];
            // A challenge slot whose table would start at or past the end keeps entryCount 0 and
            // its empty value arrays.
            if (slot.settings.requiresChallenge && at < staticVector.length) {
                slot.entryCount = staticVector[at++];
                // Both arrays get entryCount entries, but only referenceValues is filled here,
                // each as an unsigned byte; currentValues stays all zero.
                slot.referenceValues = new long[slot.entryCount];
                slot.currentValues = new long[slot.entryCount];
                for (int f = 0; f < slot.entryCount; f++) {
                    slot.referenceValues[f] = staticVector[at++] & 255;
                }
            }
        }
        // A device read without dynamic state starts with every try left; loadWith overwrites both
        // counts.
        engine.state.pinTriesLeft = params.pinTryLimit;
        engine.state.passwordTriesLeft = params.passwordTryLimit;
        return engine;
    }

    /**
     * A device with the dynamic state it had after its activation.
     */
    public static DigipassEngine loadWith(byte[] staticVector, byte[] dynamicState) throws EngineException {
        // load validates the static vector and fixes the version that sets the expected
        // dynamic-state length.
        DigipassEngine engine = load(staticVector);
        if (dynamicState.length != stateLength(engine)) {
            // Thrown when the dynamic state is not 56 bytes for version 7 or earlier, or not 80
            // bytes after.
            throw new EngineException(-4005);
        }
        EngineState state = engine.state;
        state.status = dynamicState[0];
        state.pinTriesLeft = dynamicState[1] & 255;
        state.passwordTriesLeft = dynamicState[2] & 255;
        int flags = dynamicState[3];
        state.challengeBound = (flags & 1) != 0;
        state.deviceCodeEnabled = (flags & 2) != 0;
        state.biometricEnabled = (flags & 4) != 0;
        state.passwordEnabled = (flags & 8) != 0;
        state.protectionType = dynamicState[4] & 255;
        state.sequenceNumber = dynamicState[5] & 255;
        System.arraycopy(dynamicState, 6, state.primaryKey, 0, 16);
        System.arraycopy(dynamicState, 22, state.secondaryKey, 0, 16);
        for (int i = 0; i < engine.channelCount; i++) {
            Slot slot = engine.getSlots()[i];
            // Bit i of byte 38 enables slot i, e.g. 0x05 enables slots 0 and 2; this replaces the
            // all-enabled default that load set.
            slot.enabled = (dynamicState[38] & (1 << i)) != 0;
            long counter = 0;
            // Big-endian and unsigned: bytes 00 00 01 02 give 258, and the long keeps values up to
            // 4294967295 positive.
            for (int j = 0; j < 4; j++) {
                counter = (counter << 8) | (dynamicState[COUNTERS + 4 * i + j] & 255);
            }
            slot.eventCounter = counter;
        }
        return engine;
    }

    /**
     * The device's dynamic state, in a new array.
     */
    public static byte[] export(DigipassEngine engine) {
        EngineState state = engine.state;
        // A new array starts zeroed, which byte 38 relies on as it collects enabled bits with |=;
        // bytes past the last counter and unused flag bits come out as zero.
        byte[] data = new byte[stateLength(engine)];
        data[0] = state.status;
        // The casts keep only the low 8 bits, and loadWith reads them back unsigned, so the
        // tries-left counts round-trip for values 0 to 255.
        data[1] = (byte) state.pinTriesLeft;
        data[2] = (byte) state.passwordTriesLeft;
        data[3] = (byte) ((state.challengeBound ? 1 : 0) | (state.deviceCodeEnabled ? 2 : 0)
                | (state.biometricEnabled ? 4 : 0) | (state.passwordEnabled ? 8 : 0));
        data[4] = (byte) state.protectionType;
        data[5] = (byte) state.sequenceNumber;
        System.arraycopy(state.primaryKey, 0, data, 6, 16);
        System.arraycopy(state.secondaryKey, 0, data, 22, 16);
        for (int i = 0; i < engine.channelCount; i++) {
            Slot slot = engine.getSlots()[i];
            if (slot.enabled) {
                data[38] |= (byte) (1 << i);
            }
            for (int j = 0; j < 4; j++) {
                // Writes the low 32 bits of the counter high byte first, the order loadWith reads.
                data[COUNTERS + 4 * i + j] = (byte) (slot.eventCounter >>> (24 - 8 * j));
            }
        }
        return data;
    }

    private static int stateLength(DigipassEngine engine) {
        // Only the version byte decides the layout, by the same "7 or less" rule load applies to
        // the static vector.
        return engine.params.version <= 7 ? 56 : 80;
    }
}
