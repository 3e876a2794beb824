package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;

import token.sdk.engine.core.model.EngineException;

/**
 * The challenge an activation may be bound to, and the seed that protects the keys it stores.
 */
final class ChallengeUtil {
    private ChallengeUtil() {
    }

    static final class ChallengeResult {
        private final int returnCode;
        final byte[] key;

        ChallengeResult(int returnCode, byte[] key) {
            this.returnCode = returnCode;
            this.key = key;
        }

        int getReturnCode() {
            return returnCode;
        }
    }

    /**
     * A challenge, when given, must hold at least its stated length (-4035 otherwise).
     */
    static void validate(byte[] challenge, int challengeLen) throws EngineException {
        if (challenge != null && (challengeLen <= 0 || challengeLen > challenge.length)) {
            throw new EngineException(-4035);
        }
    }

    /**
     * A v6 challenge binds the device to the seed in params.
     */
    static void configure(DigipassEngine engine, Object unused1, int unused2, Object unused3, int unused4,
            byte[] params, Object unused5) {
        engine.state.challengeBound = !SdkUtils.isEmptyArray(params);
    }

    /**
     * The 16-byte seed: a SHA-256 hash of the serial number, the challenge's bytes and the slot
     * selector.
     */
    static ChallengeResult computeKey(byte[] challenge, int challengeLen, DigipassEngine engine, String slotSelector) {
        StringBuilder input = new StringBuilder(engine.params.serialNumber);
        if (challenge != null) {
            input.append(SdkUtils.bytesToHex(Codecs.ByteCodec.subArray(challenge, 0, challengeLen)));
        }
        if (slotSelector != null) {
            input.append(slotSelector);
        }
        byte[] hash = SdkUtils.hash((byte) 3, input.toString().getBytes()).getData();
        return new ChallengeResult(0, Codecs.ByteCodec.subArray(hash, 0, 16));
    }
}
