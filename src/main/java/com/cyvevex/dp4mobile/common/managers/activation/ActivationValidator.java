/*
 * Holds the shared checks and persistence steps used while activating a device. It validates
 * passwords, challenges and activation data against the active PasswordPolicy and configuration,
 * detects serials already used by other stored instances, and saves the resulting key data.
 * Failures are DigipassException with text from a message bundle or the step's post-activation
 * messages. Methods read the current device and step from DataManager and the stored instances
 * from AbstractStorageManager, so that state must exist before they are called.
 */
package com.cyvevex.dp4mobile.common.managers.activation;

import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.SecretStore;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

import app.core.client.common.util.PasswordPolicy;
import app.config.parser.activation.ActivationBase;
import app.config.parser.activation.PostActivation;
import app.config.parser.model.MessageBundle;
import app.screen.ConfigFlags;
import app.util.TextUtils2;
import app.core.client.common.util.PasswordLimits;
import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.DeviceToken;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;

import java.util.List;

public abstract class ActivationValidator {

	/**
	 * Saves the new key data, backs up storage, then either sets the secret or stops the watchdog.
	 * The backup runs after the key is set, so it includes it; the serial is kept for the activation.
	 */
	protected static void persistActivation(byte[] encryptedKey, String challenge) {
		// Store key
		DataManager.getInstance().getDevice().setDeviceValue(encryptedKey);
		// The serial is copied from the active session when the device has none yet.
		if (DataManager.getInstance().getDevice().getSerialNumber() == null) {
			DataManager.getInstance().getDevice().setSerial(AbstractStorageManager.getActiveInstance().getSerialNumber());
		}
		AbstractStorageManager.getInstance().backupStorage();

		// registerDevice passes the activation password here, so a non-empty password becomes the
		// SecretStore secret and an empty one stops the watchdog.
		if (HexUtils.isEmpty(challenge)) {
			SecretStore.stopWatchdog();
		} else {
			SecretStore.setSecret(challenge);
		}
	}

	/**
	 * Scans every stored instance except the current device, and stops at the first whose wrapped
	 * serial equals serial. The current device is found with indexOf, so rank is -1 when there is
	 * no device or it is not in the list. Instances that fail to wrap are skipped.
	 */
	public static boolean isSerialAlreadyActivated(String serial) {
		List<DeviceToken> list = AbstractStorageManager.getInstance().getStorage().getInstances();

		// Recover current activation rank
		DeviceToken device = DataManager.getInstance().getDevice();
		int rank = (device == null) ? -1 : list.indexOf(device);

		boolean serialAlreadyActivated = false;
		for (int i = 0; i < list.size() && !serialAlreadyActivated; i++) {
			if (i != rank) { // filter out current device
				PasswordPolicy wrap = AbstractStorageManager.wrapInstance(list.get(i));
				if (wrap != null && serial.compareTo(wrap.getSerialNumber()) == 0) {
					serialAlreadyActivated = true;
				}
			}
		}
		return serialAlreadyActivated;
	}

	/**
	 * Compares the start of the activation data with the initialization key, ignoring the serial
	 * prefix and salt whose positions are found inside the key. The key comes from the configured
	 * hex string, else from the device's secret value; without either the check passes.
	 */
	protected static boolean verifyActivationData(String fullActivation) {
		ActivationBase settings = ConfigManager.getContext().getActivations();
		String ikHex = settings.getKeyHex();
		byte[] ik = null;
		if (ikHex != null) { // If the initialization key is specified
			// Only ikHex.length()/2 bytes are copied out of the converted hex.
			ik = new byte[ikHex.length() / 2];
			System.arraycopy(HexUtils.toBytes(ikHex), 0, ik, 0, ik.length);
		} else if (DataManager.getInstance().getDevice().getSecretValue() != null) {
			ik = new byte[DataManager.getInstance().getDevice().getSecretValue().length];
			System.arraycopy(DataManager.getInstance().getDevice().getSecretValue(), 0, ik, 0, ik.length);
		}
		if (HexUtils.isEmptyArray(ik)) {
			// No initialization key - the test is not performed
			return true;
		}

		if (ik.length * 2 > fullActivation.length()) {
			// Activation data is shorter than the initialization key
			return false;
		}

		PasswordPolicy passwordPolicy = new PasswordPolicy(ik);
		String expectedStream = HexUtils.toHex(ik);
		// Both streams are hex, so expectedStream has ik.length*2 characters and actualStream
		// takes the same count from the start of the activation data.
		String actualStream = fullActivation.substring(0, expectedStream.length());

		// Compute the offsets of the salt and of the serial number prefix inside the ik
		int saltOffset = expectedStream.indexOf(HexUtils
				.toHex(passwordPolicy.getSalt()));
		// The serial prefix is three characters, six hex characters once converted, and 32 hex
		// characters are removed for the salt.
		int serialNumberOffset = expectedStream.indexOf(HexUtils
				.toHex(passwordPolicy.getSerialNumber().substring(0, 3).getBytes()));

		// Remove the serial number prefix and the salt from both streams
		String expectedResult;
		String actualResult;
		// Cut positions come from the key alone and are applied to both streams. Example:
		// serialNumberOffset 10 and saltOffset 40 keep characters 0-9, 16-39 and 72 onward of
		// each.
		if (serialNumberOffset < saltOffset) {
			expectedResult = expectedStream.substring(0, serialNumberOffset)
					+ expectedStream.substring(serialNumberOffset + 6, saltOffset)
					+ expectedStream.substring(saltOffset + 32);
			actualResult = actualStream.substring(0, serialNumberOffset)
					+ actualStream.substring(serialNumberOffset + 6, saltOffset)
					+ actualStream.substring(saltOffset + 32);
		} else {
			expectedResult = expectedStream.substring(0, saltOffset)
					+ expectedStream.substring(saltOffset + 32, serialNumberOffset)
					+ expectedStream.substring(serialNumberOffset + 6);
			actualResult = actualStream.substring(0, saltOffset)
					+ actualStream.substring(saltOffset + 32, serialNumberOffset)
					+ actualStream.substring(serialNumberOffset + 6);
		}

		// Compare both streams
		return expectedResult.equals(actualResult);
	}

	public static void checkSerialNotActivated(String serial, MessageBundle bundle) throws
			DigipassException {
		if (isSerialAlreadyActivated(serial)) {
			throw new DigipassException("SerialNumberAlreadyActivated",
					bundle.getMessage("SerialNumberAlreadyActivated").getText());
		}
	}

	/**
	 * Runs only when the policy enables both challenges and length checks. Then an empty challenge
	 * is rejected, and so is one shorter than the minimum or longer than the maximum from
	 * PasswordLimits, both computed with the selected option's crypto app index. The limit is
	 * substituted into the configured message as %_MinLength_% or %_MaxLength_%.
	 */
	public static void checkChallengeLength(PasswordPolicy passwordPolicy,
			String challenge) {
		try {
			if (ConfigFlags.isChallengeEnabled(passwordPolicy) && ConfigFlags.isChallengeLengthChecked(passwordPolicy)) {
				PostActivation context = ((ActivationStep) DataManager.getInstance().getStep()).selectedOption.getPostActivation();
				int activationCode = context.getCryptoAppIndex();
				if (HexUtils.isEmpty(challenge)) {
					throw new DigipassException("ChallengeEmpty", context.getMessage("ChallengeEmpty").getText());
				}
				// Check minimum length
				int minChallengeSize = PasswordLimits.getMinChallengeLength(activationCode, passwordPolicy, 0);
				if (challenge.length() < minChallengeSize) {
	                String challengeTooShortMessage = context.getMessage("ChallengeTooShort").getText();
	                challengeTooShortMessage=TextUtils2.replacePlaceholder(challengeTooShortMessage,"%_MinLength_%",Integer.toString(minChallengeSize));
					throw new DigipassException("ChallengeTooShort", challengeTooShortMessage);
				}
				// Check maximum length
				int maxChallengeSize = PasswordLimits.getMaxChallengeLength(activationCode, passwordPolicy, 0);
				if (challenge.length() > maxChallengeSize) {
	                String challengeTooLongMessage = context.getMessage("ChallengeTooLong").getText();
	                challengeTooLongMessage=TextUtils2.replacePlaceholder(challengeTooLongMessage,"%_MaxLength_%",Integer.toString(maxChallengeSize));
					throw new DigipassException("ChallengeTooLong", challengeTooLongMessage);
				}
			}
		} catch (Throwable thrown) {
			// DigipassException is passed on without being declared
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Nothing is checked when isPasswordRequired is false; otherwise an empty password, a
	 * character-policy violation and, with confirmation enabled, a differing confirmation are
	 * rejected in that order.
	 */
	public static void checkPassword(PasswordPolicy passwordPolicy, String password,
			String confirmation, MessageBundle bundle) throws DigipassException {
		if (isPasswordRequired(passwordPolicy)) {
			if (HexUtils.isEmpty(password)) {
				throw new DigipassException("PasswordEmpty", bundle.getMessage("PasswordEmpty").getText());
			}
			DigipassOperations.checkPasswordPolicyWithFlags(password, "PasswordCharactersNotAlphanumeric",
					"PasswordCharactersNotNumeric", bundle, false);
			if (ConfigFlags.isConfirmPasswordEnabled() && !password.equals(confirmation)) {
                String confirmationPasswordIncorrectMsg = bundle.getMessage("ConfirmationPasswordIncorrect").getText();
				throw new DigipassException("ConfirmationPasswordIncorrect",
                        confirmationPasswordIncorrectMsg);
			}
		}
	}

	/**
	 * True when the policy requires a password. Otherwise it is still true in multi-device mode
	 * when more than one instance is stored and the first one wraps, supports password sharing and
	 * is activated; every other case gives false.
	 */
	public static boolean isPasswordRequired(PasswordPolicy passwordPolicy) {
		boolean passwordRequired = true;

		if (!passwordPolicy.isPasswordRequired()) {
			if (ConfigFlags.isMultiDeviceEnabled()) {
				List<DeviceToken> list = AbstractStorageManager.getInstance().getStorage().getInstances();
				if (list.size() > 1) {
					// First device
					PasswordPolicy wrap = AbstractStorageManager.wrapInstance(list.get(0));
					if (wrap != null && wrap.supportsPasswordSharing() && wrap.isActivated()) {
						return passwordRequired;
					}
				}
			}
			passwordRequired = false;
		}
		return passwordRequired;
	}

	/**
	 * Throws thrown as it is. The cast to T is unchecked, and T is inferred as RuntimeException at
	 * the call site, so a checked DigipassException escapes without a throws clause. It never
	 * returns; the return type only lets callers write throw rethrowUnchecked(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
