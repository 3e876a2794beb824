/*
 * Selects and derives the keys used by the platform's crypto calls. A subclass supplies the three
 * raw keys and the key-part encoding and stores itself in the shared static instance; this base
 * class then picks which key a key type, an account or a session uses. Derived keys are built by
 * hashing caller data together with the encoded device key part, and the result is fed to
 * CryptoEngine.cipher. Every lookup reads SdkContext configuration or storage at call time, so
 * both must be set up first. Any failure while selecting a key is reported as an InternalError
 * DigipassException.
 */
package com.cyvevex.dp4mobile.common.managers;

import sdk.core.common.base.context.SdkContext;
import com.cyvevex.digipass.sdk.utils.utilities.StringHelper;

import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.CryptoResult;

/**
 * Key manager.
 */
public abstract class AbstractKeyManager {
	/**
	 * Instance of the key manager for the current platform. Must be set by the child class.
	 */
	protected static AbstractKeyManager instance = null;
	
	/**
	 * Returns the instance a subclass assigned, and throws IllegalStateException until one has
	 * been assigned, so platform setup must run before any static caller.
	 */
	public static AbstractKeyManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractKeyManager not initialized");
		}
		
		return instance;
	}

	/**
     * Returns the key according to the {@code keyType} parameter.
     *
     * @param keyType Key type
     * @return The key
     * @throws DigipassException
     */
    public String getKey(int keyType) throws DigipassException {
        try {
            // Type 3 gives the secondary key, 4 the tertiary key, and 5 the decoded configuration
            // key part; every other value, including negatives, falls to the primary key.
            switch (keyType) {
                case 3:
                    return getSecondaryKey();
                case 4:
                    return getTertiaryKey();
                case 5:
                    return decodeKeyPart(SdkContext.getInstance().getConfiguration().getKeyPart());
                default:
                    return getPrimaryKey();
            }
        } catch(Exception e) {
            // Any exception, including a DigipassException raised inside the switch, is rewrapped
            // as InternalError with the configured message text and the original kept as cause.
            throw new DigipassException("InternalError",
                    SdkContext.getInstance().getConfiguration().getMessage("InternalError").getText(), e);
        }
    }
    
    /**
     * Returns the key for the current account.
     *
     * @return The key
     */
    public String getDefaultKey() {
    	// Uses the token of the current device session, so that token's key type decides the
    	// result exactly as in getKeyForAccount.
    	return getKeyForAccount(DeviceSession.getDevice().getToken());
    }
	
	/**
     * Applies a cipher operation with a key derived from the specified key.
     *
     * @param buffer Data
     * @param key    Key
     * @param operation Encrypt or decrypt
     * @return Processed data
     */
    public byte[] applyKeyOperation(byte[] buffer, String key, byte operation) {
        // Single-round derivation, which makes this call the same as processData(buffer, key,
        // operation, false).
        byte[] derivedKey = deriveKey(key, false);

        // The mode byte 3 and the null fourth argument are passed through as given; a nonzero
        // return code is mapped through DigipassOperations.toActivationErrorByCode.
        CryptoResult result = CryptoEngine.cipher((byte) 3, operation, derivedKey, null, buffer);
        if (result.getReturnCode() != 0) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(result.getReturnCode()));
        }

        return result.getData();
    }
    
    /**
     * Returns the key for the given {@link DeviceToken}.
     *
     * @param deviceToken The {@link DeviceToken}
     * @return The key
     */
    public String getKeyForAccount(DeviceToken deviceToken) {
    	try {
            // Alternate key mode overrides key types up to 5. For example, a type 5 token gets the
            // tertiary key, while a type 6 token skips this branch and gets the encoded
            // configuration key part.
            if (deviceToken.getKeyType() <= 5 && SdkContext.getInstance().getConfiguration().isAlternateKeyMode()) {
                return getTertiaryKey();
            }

            // Outside that override, type 4 gets the tertiary key, types 5 and 6 the encoded
            // configuration key part, and any other type the encoded device key part from storage.
            switch (deviceToken.getKeyType()) {
                case 4:
                    return getTertiaryKey();
                case 5:
                case 6:
                    return encodeKeyPart(SdkContext.getInstance().getConfiguration().getKeyPart());
                default:
                    return encodeKeyPart(AbstractStorageManager.getInstance().getStorage().getDeviceKeyPart());
            }
        } catch(Exception e) {
            // A null token also ends here, because getKeyType fails inside the try.
            throw new DigipassException("InternalError",
                    SdkContext.getInstance().getConfiguration().getMessage("InternalError").getText(), e);
        }
    }
    
    /**
     * Returns the key to use for communication with the back-end.
     * <p>
     * This is the primary key in alternate key mode, otherwise the encoded key part of the configuration.
     *
     * @return The key
     */
    public String getSessionKey() throws DigipassException {
        try {
            if (SdkContext.getInstance().getConfiguration().isAlternateKeyMode()) {
                return getPrimaryKey();
            }

            return encodeKeyPart(SdkContext.getInstance().getConfiguration().getKeyPart());
        } catch(Exception e) {
            throw new DigipassException("InternalError",
                    SdkContext.getInstance().getConfiguration().getMessage("InternalError").getText(), e);
        }
    }
    
    /**
     * Encrypts or decrypts data with a key derived from the encoding key.
     *
     * @param constantData Constant data. For example, might be a challenge.
     * @param encodingKey Specific data. For example, might be an identifier or a specific constant.
     * @param operation Encrypt or decrypt
     * @return Data encrypted or decrypted
     * @throws DigipassException
     */
    public byte[] processData(byte[] constantData, String encodingKey, byte operation) throws DigipassException {
        // Delegates with the ten-round hashing mode off.
        return processData(constantData, encodingKey, operation, false);
    }
    
    public byte[] processData(byte[] constantData, String encodingKey, byte operation, boolean mFivePlusTwoMode) throws DigipassException {
        // The flag only changes the number of hash rounds in deriveKey; the cipher call and error
        // mapping match applyKeyOperation.
        byte[] key = deriveKey(encodingKey, mFivePlusTwoMode);

        CryptoResult result = CryptoEngine.cipher((byte) 3, operation, key, null, constantData);
        if (result.getReturnCode() != 0) {
            throw new DigipassException(DigipassOperations.toActivationErrorByCode(result.getReturnCode()));
        }

        return result.getData();
    }

    /**
     * Hashes specificData followed by the encoded device key part and returns the raw bytes of the
     * last digest; the final toHex and fromHex round trip only restores that digest. Example:
     * specificData "ID" and encoded part "P" hash the string "IDP", and a null specificData
     * contributes nothing.
     */
    private byte[] deriveKey(String specificData, boolean useFivePlusTwoMode) throws DigipassException {
        String stringToEncode = "";
        String encodedKey = encodeKeyPart(AbstractStorageManager.getInstance().getStorage().getDeviceKeyPart());

        if (specificData != null) {
            stringToEncode += specificData;
        }
        stringToEncode += encodedKey;

        // The key is hashed ten times in this mode, once otherwise.
        if (useFivePlusTwoMode) {
            // Each round hashes the hex text of the previous digest, not its raw bytes, so from
            // round two on the input is the digest's hex characters.
            for (int i = 0; i < 10; i++) {
                // getBytes() uses the platform default charset, so non-ASCII input bytes depend on
                // the device.
                CryptoResult result = CryptoEngine.hash((byte) 3, stringToEncode.getBytes());
                if (result.getReturnCode() != 0) {
                    throw new DigipassException(DigipassOperations.toActivationErrorByCode(result.getReturnCode()));
                }

                stringToEncode = StringHelper.toHex(result.getData());
            }
        } else {
            CryptoResult result = CryptoEngine.hash((byte) 3, stringToEncode.getBytes());
            if (result.getReturnCode() != 0) {
                throw new DigipassException(DigipassOperations.toActivationErrorByCode(result.getReturnCode()));
            }

            stringToEncode = StringHelper.toHex(result.getData());
        }

        return StringHelper.fromHex(stringToEncode);
    }
    
    /**
     * Encodes the given key part.
     *
     * @param keyPart Key part
     * @return Processed key part
     */
    protected abstract String encodeKeyPart(String keyPart);
    
    /**
     * Decodes the given key part.
     *
     * @param keyPart Key part
     * @return Processed key part
     */
    protected abstract String decodeKeyPart(String keyPart);
	
	/**
     * @return The primary key
     */
    protected abstract String getPrimaryKey();
    
    /**
     * @return The secondary key
     */
    protected abstract String getSecondaryKey();
 
    /**
     * @return The tertiary key
     */
    protected abstract String getTertiaryKey();
}
