/*
 * Builds the registration and activation requests sent to the activation server. It also generates
 * the client key parameters and turns the server's encrypted replies into stored activation state.
 * Each entry point reads the current ActivationStep from DataManager and casts its selectedOption
 * to the configuration type it needs, so that step must be set before any call. The LicenseParams
 * returned by generateRegistrationParameters supply the public key and initial vector for the
 * registration requests. The same instance supplies the private key, client nonce and session seed
 * used for decryption, so it has to be passed through the whole exchange. Results go into
 * ContextDataManager and the current DeviceToken, and storage is backed up once the server data
 * has been accepted.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.dp4mobile.common.managers.AbstractKeyManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.LicenseActivation;
import app.config.parser.activation.ActivationData;
import app.config.parser.activation.ScreenContext;
import app.config.parser.activation.ActivationBase;
import app.config.parser.model.MessageBundle;
import app.util.TextUtils2;
import app.screen.ConfigFlags;
import app.config.parser.activation.PostActivation;
import app.config.parser.request.CommandRequest;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.common.util.PasswordPolicy;
import app.core.client.base.errors.DigipassException;
import app.core.client.common.exceptions.PolicyParseException;
import app.core.dsapp.api.LicenseCrypto;
import app.core.dsapp.api.errors.LicenseException;
import app.core.dsapp.api.data.LicenseParams;
import app.core.dsapp.api.data.SessionKeys;
import app.core.dsapp.api.data.ActivationResult;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.ReturnCodeResult;
import app.core.engine.digipass.results.CryptoResult;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class ActivationRequests extends ActivationValidator {
	/**
	 * Placeholders of the form %_Name_% are the names buildRegistrationRequest substitutes through
	 * TextUtils2.setParameter; the authenticator_serial, pcp_key_hash and alea elements are always
	 * sent empty.
	 */
	private static String registrationTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><registration><protocol_version>2</protocol_version><client_version>%_Version_%</client_version><platformname>%_PlatformName_%</platformname><public_key>%_PublicKey_%</public_key><initial_vector>%_InitialVector_%</initial_vector><authenticator_serial></authenticator_serial><pcp_key_hash></pcp_key_hash><alea></alea><authorization_code>%_AuthorizationCode_%</authorization_code></registration>";
    /**
     * Has no %_RegistrationIdentifier_% or %_UserIdentifier_% placeholders, so those two
     * substitutions in buildActivationRequest only matter when the configured body is kept.
     */
    private static String activationTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><activation><derivation_code>%_DerivationCode_%</derivation_code><authenticator_serial>%_SerialNumber_%</authenticator_serial><nonce>%_Nonce_%</nonce><initial_vector>%_InitialVector_%</initial_vector><password>%_OTP_%</password><challenge>%_Challenge_%</challenge></activation>";


    /**
     * True when the multi-device flag is on or the current device is already licensed;
     * generateRegistrationParameters uses this to pick the licensed or unlicensed parameter
     * generator.
     */
    public static boolean hasActivationRights() {
	    boolean licenseCreditAvailable = ConfigFlags.isMultiDeviceEnabled();
		boolean licenseConsumed = DataManager.getInstance().getDevice().isLicensed();
		return licenseCreditAvailable || licenseConsumed;
	}

	/**
	 * Fills the activation request command to send to the activation server.
	 * 
	 * @param derivationCode
	 *            Derivation code or OTP, depending on the challenge context.
	 * @param initialVector
	 *            Initial vector placed in the request.
	 * @param nonce
	 *            Nonce placed in the request.
	 * @param applyActivationTemplate
     *            If true the request content is replaced by the full activation request template.
	 */
	public static void buildActivationRequest(CommandRequest request, String derivationCode, String initialVector,
                                              String nonce, boolean applyActivationTemplate) {
		DeviceToken device = DataManager.getInstance().getDevice();
		PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
		// Requires the current step to be an ActivationStep; the post-activation settings of its
		// selected option decide below which field receives the code.
		PostActivation context = ((ActivationStep) DataManager.getInstance().getStep()).selectedOption.getPostActivation();
        // The body is replaced before any substitution, so the placeholders below are filled in
        // the built-in template rather than in the configured body.
        if(applyActivationTemplate){
            request.setBody(activationTemplate);
            request.setFullTemplate(true);
        }
		
		// Exactly one of the two fields gets the value and the other is blanked: in
		// derivation-code mode the code goes to derivation_code and password is empty, otherwise
		// the same string is sent as password.
		if (context.isDerivationCodeMode()) {
			TextUtils2.setParameter(request, "%_DerivationCode_%", derivationCode);
			TextUtils2.setParameter(request, "%_OTP_%", "");
		} else {
			TextUtils2.setParameter(request, "%_DerivationCode_%", "");
			TextUtils2.setParameter(request, "%_OTP_%", derivationCode);
		}
		TextUtils2.setParameter(request, "%_InitialVector_%", initialVector);
		TextUtils2.setParameter(request, "%_Nonce_%", nonce);
		
		// The serial comes from the policy of AbstractStorageManager's active instance, while the
		// two identifiers come from the current DeviceToken.
		TextUtils2.setParameter(request, "%_SerialNumber_%", policy.getSerialNumber());
        TextUtils2.setParameter(request, "%_RegistrationIdentifier_%", device.getRegistrationId());
        TextUtils2.setParameter(request, "%_UserIdentifier_%", device.getUserId());
	}

	/**
	 * Builds the registration request command to send to the activation server.
	 * 
	 * @param registrationIdentifier
	 *            Registration identifier.
	 * @param authorizationCode
	 *            Authorization code input by the user.
	 * @param parameters
	 *            Contains public key and initial vector to be used in the
	 *            encryption.
	 *
     * @param applyRegistrationTemplate
     *            If true the request content is replaced by the full registration request template.
	 */
	public static CommandRequest buildRegistrationRequest(String registrationIdentifier, String authorizationCode,
                                                  LicenseParams parameters, boolean applyRegistrationTemplate) {

		ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
		ActivationData parserState = ((ScreenContext) step.selectedOption).getActivationData();
		// Substitutions are applied to the copy() result rather than to the configured request
		// object itself.
		CommandRequest request = parserState.getOnlineActivationData().getUrl().copy();

        // With the built-in template the authorization code is blanked and the registration
        // identifier is not substituted, because the template has no placeholder for it; with the
        // configured body both come from the arguments.
        if(applyRegistrationTemplate){
            request.setBody(registrationTemplate);
            request.setFullTemplate(true);
            TextUtils2.setParameter(request, "%_AuthorizationCode_%", "");
        } else {
            TextUtils2.setParameter(request, "%_RegistrationIdentifier_%", registrationIdentifier);
            TextUtils2.setParameter(request, "%_AuthorizationCode_%", authorizationCode);
        }

        // Both branches carry the public key and initial vector from the generated LicenseParams.
        TextUtils2.setParameter(request, "%_PublicKey_%", parameters.getPublicKey());
        TextUtils2.setParameter(request, "%_InitialVector_%", parameters.getInitialVector());

        return request;
	}

	/**
	 * Same substitutions as the non-template registration request, but the URL comes from the
	 * license activation settings, so the selected option must be a MultiDeviceActivation or the
	 * cast throws ClassCastException.
	 */
	public static CommandRequest buildLicenseRegistrationRequest(String registrationIdentifier, String authorizationCode,
                                                          LicenseParams parameters) {

		ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
		LicenseActivation parserConfig = ((MultiDeviceActivation) step.selectedOption).getLicenseActivation();
		CommandRequest request = parserConfig.getOnlineLicense().getUrl().copy();
		TextUtils2.setParameter(request, "%_RegistrationIdentifier_%", registrationIdentifier);
		TextUtils2.setParameter(request, "%_AuthorizationCode_%", authorizationCode);
		TextUtils2.setParameter(request, "%_PublicKey_%", parameters.getPublicKey());
		TextUtils2.setParameter(request, "%_InitialVector_%", parameters.getInitialVector());
		return request;
	}

	/**
	 * The seed is passed unchanged to LicenseCrypto; a LicenseException is converted through its
	 * numeric code into a DigipassException activation error, so callers only handle
	 * DigipassException.
	 */
	public static LicenseParams generateRegistrationParameters(String seed) throws DigipassException {
		try {
			return hasActivationRights() ? LicenseCrypto.generateParameters(seed)
					: LicenseCrypto.generateParametersWithoutLicense(seed);
		} catch (LicenseException e) {
			throw new DigipassException(DigipassOperations.toActivationErrorByCode(e.getCode()));
		}
	}

    private static boolean isNotEmpty(String s) {
        return !HexUtils.isEmpty(s);
    }

	/**
	 * Overwrites the values of several tags of the activation data and returns the patched hex string.
	 */
	private static String restoreActivationData(String ols) throws PolicyParseException {

		// Takes a hex string, finds entries by walking its decoded bytes, and overwrites one byte
		// per entry with a fixed value. Each replacement swaps two hex characters for two, so
		// string length and offsets never change; that is why the byte array decoded once here
		// stays valid for every later search. Four searched entries are top-level, and the last
		// one is nested inside the value of tag 17.
		byte[] bytes = PasswordPolicy.decodeBytes(ols);
		ols = replaceHexByteAtMarker(ols, bytes, (byte) 11, (byte) 2);
		ols = replaceHexByteAtMarker(ols, bytes, (byte) 3, (byte) 0);
		ols = replaceHexByteAtMarker(ols, bytes, (byte) 4, (byte) 4);
		ols = replaceHexByteAtMarker(ols, bytes, (byte) 8, (byte) 5);
		ols = replaceHexByte(ols, bytes, (byte) 24, (byte) 0);
		return ols;
	}

	// Looks up the marker inside the value of tag 17
	private static String replaceHexByte(String stringToReplace, byte[] data, byte markerByte, byte replacementByte) {
		int offset = 4;
		// Adding 2 skips the first two bytes of tag 17's value, so the second search walks the
		// entries nested in that value starting at its third byte.
		offset = findMarkerOffset(data, (byte) 17, offset) + 2;
		offset = findMarkerOffset(data, markerByte, offset);

		// offset is a byte index and the string is hex, so byte n is characters 2n and 2n+1;
		// exactly those two characters are swapped.
		StringBuffer buffer = new StringBuffer(stringToReplace.substring(0, offset * 2));
		buffer.append(HexUtils.toHex(new byte[] { replacementByte }));
		buffer.append(stringToReplace.substring((offset + 1) * 2));

		return buffer.toString();
	}

	private static String replaceHexByteAtMarker(String stringToReplace, byte[] data, byte markerByte, byte replacementByte) {
		// Searching starts at byte 4, so the first four bytes are never read as a tag, and only
		// the first matching top-level entry is changed.
		int offset = 4;
		offset = findMarkerOffset(data, markerByte, offset);
		StringBuffer buffer = new StringBuffer(stringToReplace.substring(0, offset * 2));
		buffer.append(HexUtils.toHex(new byte[] { replacementByte }));
		buffer.append(stringToReplace.substring((offset + 1) * 2));
		return buffer.toString();
	}

	// Walks the tag/length/value entries and returns the offset of the value of the given tag
	private static int findMarkerOffset(byte[] bytes, byte markerByte, int offset) {
		// tlvLength starts at 0 so the first tag is read at offset itself, and each later pass
		// jumps over the previous value. Example: a tag with length 2 at byte 4 and the wanted tag
		// at byte 8: pass one reads byte 4, length 2, offset 6; pass two reads byte 6+2=8,
		// matches, and returns 10, the first value byte.
		byte marker = 0;
		byte tlvLength = 0;
		while (marker != markerByte) {
			int tagOffset = offset + tlvLength;
			marker = bytes[tagOffset];
			tlvLength = bytes[tagOffset + 1];
			offset = tagOffset + 2;
		}
		return offset;
	}

	public static String decryptLicenseActivationMessage(Hashtable<String, Object> parameterCollection,
			String activationReference, LicenseParams parameters) throws DigipassException {
		LicenseActivation parserConfig = ((MultiDeviceActivation) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption)
				.getLicenseActivation();
		// Keys are the names the server response was parsed into; a key that is absent yields null
		// from the Hashtable, and that null is handed on to LicenseCrypto.
		String encryptedMessage = (String) parameterCollection.get("ENCRYPTED_LICENSE_ACTIVATION_MESSAGE");
		String messageIv = (String) parameterCollection.get("LICENSE_ACTIVATION_MESSAGE_IV");
		String encryptedServerPublicKey = (String) parameterCollection.get("ENCRYPTED_SERVER_PUBLIC_KEY");
		String encryptedNonces = (String) parameterCollection.get("ENCRYPTED_NONCES");
		String sessionKeyIv = (String) parameterCollection.get("GENERATE_SESSION_KEY_IV");
		byte[] messageBytes = null;
		String message;
		try {
			// Session keys combine the client's private key, client nonce and session seed with
			// the server's encrypted public key and nonces, so parameters must be the
			// LicenseParams whose public key was sent at registration.
			SessionKeys sessionKeys = LicenseCrypto.deriveSessionKeys(parameters.getPrivateKey(),
					parameters.getClientNonce(), encryptedServerPublicKey, encryptedNonces,
					parameters.getSessionSeed(), sessionKeyIv);
			messageBytes = LicenseCrypto.decrypt(encryptedMessage, sessionKeys.getSessionKey(), messageIv);
			message = new String(messageBytes, "UTF-8");
			// The derived client initial vector and encrypted server nonce are kept in
			// ContextDataManager for later steps; unlike completeActivation, no Origin is passed
			// here.
			ContextDataManager.store(sessionKeys.getClientInitialVector(),
					ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR);
			ContextDataManager.store(sessionKeys.getEncryptedServerNonce(),
					ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
		} catch (LicenseException e) {
			// Crypto failures become activation errors from the license settings with offset -1,
			// thrown before the activation reference or storage is touched.
			throw new DigipassException(DigipassOperations.toActivationErrorWithOffset(parserConfig,
					new ReturnCodeResult(e.getCode()), -1));
		} catch (UnsupportedEncodingException e) {
			message = new String(messageBytes);
		}
		// Reached only after successful decryption; the reference is set and storage backed up
		// before the plaintext is returned.
		DataManager.getInstance().getDevice().setActivationReference(activationReference);
		AbstractStorageManager.getInstance().backupStorage();
		return message;
	}

	/**
	 * Terminates the activation with the received data.
	 *
	 */
	public static void completeActivation(Hashtable<String, Object> parameterCollection, String activationReference, LicenseParams parameters, boolean useDad3AtActivation)
			throws DigipassException {

		// Error texts below come from the selected option's activation data, so the option must be
		// a ScreenContext.
		MessageBundle bundle = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getActivationData();

        String serverPublicKey = (String) parameterCollection.get("SERVER_PUBLIC_KEY");
        String iv = (String) parameterCollection.get("INITIAL_VECTOR");
        String xfad = (String) parameterCollection.get("XFAD");
        String xerc = (String) parameterCollection.get("XERC");
        String nonce = (String) parameterCollection.get("NONCE");
        String userIdentifier = (String) parameterCollection.get("USERID");
        String challenge = (String) parameterCollection.get("CHALLENGE");
        ActivationResult activationResult;
        try {
            // Decrypts xfad and xerc with the client private key, client nonce and session seed; a
            // failure is thrown as a DigipassException with offset -1 before anything is stored.
            activationResult = LicenseCrypto.decryptActivationData(parameters.getPrivateKey(), parameters.getClientNonce(),
                    serverPublicKey, nonce, xfad, xerc, parameters.getSessionSeed(), iv);
        } catch (LicenseException e) {
            ReturnCodeResult returnCodeResult = new ReturnCodeResult(e.getCode());
            throw new DigipassException(DigipassOperations.toActivationErrorWithOffset(bundle, returnCodeResult, -1));
        }
        String erc = activationResult.getErc();
        String ols = activationResult.getActivationData();
        PasswordPolicy payloadPolicy;
        String fullActivation;
        String serialNumberPrefix = null;
        try {
            // Parsing ols into a policy doubles as a format check: a PolicyParseException is
            // reported as ActivationDataInconsistent.
            payloadPolicy = new PasswordPolicy(ols);
            // With useDad3AtActivation the patched data from restoreActivationData is stored and
            // neither the consistency nor the serial check runs; otherwise ols is stored unchanged
            // after both checks pass.
            if (useDad3AtActivation) {
                fullActivation = restoreActivationData(ols);
            } else {
                fullActivation = ols;
                boolean verifyActivationData = verifyActivationData(ols);

                if (!verifyActivationData) {
                    throw new DigipassException("ActivationDataInconsistent", bundle.getMessage("ActivationDataInconsistent").getText());
                }

                // Make sure no other device has already been activated with the same
                // serial number.
                serialNumberPrefix = payloadPolicy.getSerialNumber().substring(0, 3);
                // The value checked is the first three characters of the parsed serial followed by
                // the checksum of ols; isSerialAlreadyActivated compares it with the serial of
                // every other stored instance.
                serialNumberPrefix += PasswordPolicy.computeChecksum(ols);

                checkSerialNotActivated(serialNumberPrefix, bundle);
            }
        } catch (PolicyParseException e) {
            throw new DigipassException("ActivationDataInconsistent", bundle.getMessage("ActivationDataInconsistent").getText(), e);
        }

        // Store the encrypted server nonce and the client initial vector in the server context.
        ContextDataManager.store(activationResult.getEncryptedServerNonce(), ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE,
                ContextDataManager.Origin.SERVER);
        ContextDataManager.store(activationResult.getClientInitialVector(), ContextDataManager.Type.DSAPP_CLIENT_INITIAL_VECTOR,
                ContextDataManager.Origin.SERVER);

        // Save the full activation data to the server context.
        ContextDataManager.store(fullActivation, ContextDataManager.Type.FULL_ACTIVATION_DATA,
                ContextDataManager.Origin.SERVER);

        //
        // erc.
        //
        if (isNotEmpty(erc)) {
            // erc and the user id are optional in the response and are stored only when non-empty.
            ContextDataManager.store(erc, ContextDataManager.Type.ERC, ContextDataManager.Origin.SERVER);
        }

        //
        // User id.
        //
        if (isNotEmpty(userIdentifier)) {
            ContextDataManager.store(userIdentifier, ContextDataManager.Type.USER_ID,
                    ContextDataManager.Origin.SERVER);
        }

        //
        // Offline challenge.
        //
        if (!useDad3AtActivation) {
            // This check runs after the activation data, nonce and initial vector are already in
            // the context, and it can throw DigipassException without declaring it. An empty
            // challenge passes when the policy does not enable challenge length checks, and is
            // then not stored.
            checkChallengeLength(payloadPolicy, challenge);
            if (isNotEmpty(challenge)) {
                ContextDataManager.store(challenge, ContextDataManager.Type.CHALLENGE, ContextDataManager.Origin.SERVER);
            }
        }

        // Reached only when decryption and every check succeeded.
        DataManager.getInstance().getDevice().setActivationReference(activationReference);
        AbstractStorageManager.getInstance().backupStorage();
	}


	/**
	 * Create the new activated device and store it in the secured storage.
	 * 
	 * @param activationPassword
	 *            The activation password.
	 * @param confirmationPassword
	 *            The confirmation of the activation password.
	 * @param userId
	 *            The user identifier.
	 */
	public static void registerDevice(String activationPassword, String confirmationPassword, String userId, String publicKey, String initialVector,
                                      String aleaDeSeed, String base64DecodedRegistrationIdentifier) throws DigipassException {

		// Retrieve the device
		DeviceToken device = DataManager.getInstance().getDevice();
		// settings.hasUserIdentifier() makes a non-empty userId mandatory.
		ActivationBase settings = ConfigManager.getContext().getActivations();
		ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
		// Error mapping uses the instance activation for a MultiDeviceActivation option and the
		// activation data otherwise, while validation messages come from the option's extra
		// activation bundle.
		MessageBundle parserState = step.selectedOption instanceof MultiDeviceActivation
				? ((MultiDeviceActivation) step.selectedOption).getInstanceActivation() : ((ScreenContext) step.selectedOption).getActivationData();
		MessageBundle bundle = step.selectedOption.getExtraActivation();

		// Check the user identifier
		if (settings.hasUserIdentifier() && !isNotEmpty(userId)) {
			throw new DigipassException("UserIdentifierEmpty", bundle.getMessage("UserIdentifierEmpty")
					.getText());
		}

		PasswordPolicy passwordPolicy;
		try {
			// publicKey is parsed as a password policy; a parse failure maps its error code with
			// offset 0.
			passwordPolicy = new PasswordPolicy(publicKey);
		} catch (PolicyParseException e) {
			throw new DigipassException(DigipassOperations.toActivationErrorWithOffset(parserState, new ReturnCodeResult(e.errorCode), 0));
		}
		try {
			// Only a local validation failure sets passwordRejected on the step, and the same
			// exception is rethrown.
			checkPassword(passwordPolicy, activationPassword, confirmationPassword, bundle);
		} catch (DigipassException e) {
			// Password cannot be verified locally
			step.passwordRejected = true;
			throw e;
		}

		// Key data is generated from the public key, initial vector, activation password, the
		// default key and the device serial; the result is checked against parserState before
		// anything is stored.
		CryptoResult cryptoResult = CryptoEngine.generate(publicKey,
				initialVector,
				null, null,
				activationPassword,
				AbstractKeyManager.getInstance().getDefaultKey(), device.getSerialNumber());
		DigipassOperations.checkReturnCodeWithMessage(parserState,cryptoResult,true,null,0,(byte)0);

		// A blank userId leaves any user id already on the device; persistActivation then receives
		// the activation password as its challenge argument.
		if (isNotEmpty(userId)) {
			// Store user identifier
			device.setUserId(userId);
		}

		// Store the key data and the challenge
		persistActivation(cryptoResult.getData(), activationPassword);
	}
}
