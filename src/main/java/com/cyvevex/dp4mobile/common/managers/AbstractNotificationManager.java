/*
 * Tracks a pending push notification. Its context is a serial number plus either a transaction
 * action id or a secure channel action id with a challenge key; it is kept in ContextDataManager
 * under Origin.NOTIFICATION and can also be persisted in storage. processNotification decrypts or
 * parses an incoming message and stores that context. isTransactionPending checks the context
 * against stored tokens and the notifications configuration and clears it once it no longer
 * matches. The enabled and ready flags are static and shared with the subclass instance; the
 * constructor restores a saved context, and refresh calls the subclass's doRefresh.
 */
package com.cyvevex.dp4mobile.common.managers;

import sdk.core.common.base.context.SdkContext;
import com.cyvevex.digipass.sdk.utils.utilities.StringHelper;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;
import com.cyvevex.dp4mobile.common.managers.task.RetryingNotifyTask;

import java.util.List;

import app.core.client.base.errors.DigipassException;
import app.root.sdk.base.model.storage.StorageState;
import app.root.sdk.base.model.storage.DeviceToken;
import app.config.parser.application.SecureChannelAction;
import app.config.parser.application.ServiceContext;
import app.config.parser.model.MessageBundle;
import app.screen.ConfigFlags;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.data.EventData;
import app.core.engine.digipass.results.EventResult;
import app.core.engine.digipass.results.ChangeResult;
import app.util.TextUtils2;

/**
 * Notification manager.
 */
public abstract class AbstractNotificationManager {
	/**
	 * Indicates whether the manager is enabled.
	 */
	protected static boolean enabled = false;

	/**
	 * Indicates whether the manager is ready.
	 */
	protected static boolean ready = false;
	
	/**
	 * Instance of the notification manager for the current platform. Must be set by the child class.
	 */
	protected static AbstractNotificationManager instance = null;
	
	/**
	 * Reads the persisted context from storage. A saved transaction pair takes precedence over a
	 * saved challenge triple; with neither, nothing is restored and the flags keep their current
	 * values.
	 */
	public AbstractNotificationManager() {
		// Load the saved data.
		String serialNumber = AbstractStorageManager.getInstance().getStorage().getNotificationSn();
		String transactionActionId = AbstractStorageManager.getInstance().getStorage().getNotificationTds();
		String secureChannelActionId = AbstractStorageManager.getInstance().getStorage().getNotificationSaId();
		String challengeKey = AbstractStorageManager.getInstance().getStorage().getNotificationChallenge();

		if (!StringHelper.isEmpty(serialNumber) && !StringHelper.isEmpty(transactionActionId)) {
			// Restores the in-memory context before initialize clears the persisted pair, so the
			// pending transaction survives only in memory.
			storeContext(serialNumber, transactionActionId);

			// Initialize if there was a saved context.
			initialize();
		} else if (!StringHelper.isEmpty(serialNumber) && !StringHelper.isEmpty(secureChannelActionId) && !StringHelper.isEmpty(challengeKey)) {
			storeChallenge(serialNumber, challengeKey, secureChannelActionId);

			// Initialize if there was a saved context.
			initialize();
		}
	}
	
	/**
	 * Starts a notify task for each push-enabled account whose public key identifier differs from the given one.
	 *
	 * @param publicKeyId Public key identifier
	 */
	public static void notifyAccounts(String publicKeyId) {
		// Skips an account only when its stored notification id is non-empty and equal to
		// publicKeyId. Push-enabled accounts with no id are always notified, each through its own
		// RetryingNotifyTask built with 500.
		List<DeviceToken> deviceTokenList = AbstractStorageManager.getInstance().getStorage().getInstances();

		for (DeviceToken deviceToken : deviceTokenList) {
			if (deviceToken.isPushEnabled()) {
				String accountPublicKeyId = deviceToken.getNotifId();

				if (!StringHelper.isEmpty(accountPublicKeyId) && publicKeyId.compareTo(accountPublicKeyId) == 0) {
					continue;
				}
				
				new RetryingNotifyTask(deviceToken, publicKeyId, 500).startTask(RetryingNotifyTask.class.getName(), null, null);
			}
		}
	}
	
	/**
	 * Sets if this manager is enabled or not.
	 *
	 * @param value <code>true</code> to enable, <code>false</code> otherwise
	 */
	public static void setEnabled(boolean value) {
		enabled = value;
	}
	
	public static AbstractNotificationManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractNotificationManager not initialized");
		}
		
		return instance;
	}
	
	/**
	 * @return <code>true</code> if the manager is ready, <code>false</code> otherwise
	 */
	public static boolean isReady() {
		return ready;
	}
	
	/**
	 * Returns <code>true</code> if a transaction is pending, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if a transaction is pending, <code>false</code> otherwise
	 */
	public static boolean isTransactionPending() {
		try {
			// Every failed check calls clearContext, so this query has side effects: it drops the
			// stored context and resets enabled to false.
			String serialNumber = (String) ContextDataManager.get(Type.SERIAL_NUMBER, Origin.NOTIFICATION);
			String transactionActionId = (String) ContextDataManager.get(Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
			String secureChannelActionId = (String) ContextDataManager.get(Type.SECURE_CHANNEL_ACTION_ID, Origin.NOTIFICATION);

			// A serial number is required, plus at least one of the two action ids.
			if (StringHelper.isEmpty(serialNumber) || (StringHelper.isEmpty(transactionActionId) && StringHelper.isEmpty(secureChannelActionId))) {
				clearContext();
				return false;
			}

			boolean deviceFound = false;
			List<DeviceToken> deviceTokenList = AbstractStorageManager.getInstance().getStorage().getInstances();
			for (DeviceToken deviceToken : deviceTokenList) {
				if (deviceToken.isInitialized()
						&& serialNumber.compareToIgnoreCase(AbstractStorageManager.wrapInstance(deviceToken).getSerialNumber()) == 0) {
					deviceFound = true;
					break;
				}
			}

			// Specified device not found.
			if (!deviceFound) {
				clearContext();

				return false;
			}

			boolean transactionFound = false;
			List<MessageBundle> messageBundleList = ConfigManager.getContext().getNotifications().getScreens();

			for (MessageBundle messageBundle : messageBundleList) {
				// A match on either a ServiceContext id or a SecureChannelAction id counts; when
				// the stored id for that kind is null, equals(null) is false, so it cannot match.
				if (messageBundle instanceof ServiceContext) {
					ServiceContext transactionConfig = (ServiceContext) messageBundle;

					if (transactionConfig.getId().equals(transactionActionId)) {
						transactionFound = true;

						break;
					}
				}
				if (messageBundle instanceof SecureChannelAction) {
					SecureChannelAction secureChannelConfig = (SecureChannelAction) messageBundle;

					if (secureChannelConfig.getId().equals(secureChannelActionId)) {
						transactionFound = true;

						break;
					}
				}
			}

			// Specified transaction or secure channel not found.
			if (!transactionFound) {
				clearContext();

				return false;
			}

			return true;
		} catch(DigipassException exception) {
			// Forgive, no pending transaction.
			clearContext();
		}

		return false;
	}
	
	/**
	 * Initializes the notification manager.
	 */
	private void initialize() {
		AbstractStorageManager sdkSession = AbstractStorageManager.getInstance();
		StorageState accountStore = sdkSession.getStorage();
		// Clears the persisted transaction pair, marks notifications active and saves that, then
		// enables the manager.
		accountStore.setNotificationTds("", "");

		// Manager initialization success.
		accountStore.setNotificationActive(true);

		// Save the initialization state.
		try {
			// A failed backup is ignored, so the active flag then exists only in memory.
			sdkSession.backupStorage();
		} catch(DigipassException exception) {
			// Ignored; the state is not saved.
		}

		setEnabled(true);
	}
	
	/**
	 * Returns <code>true</code> if the manager is enabled and a transaction is pending, <code>false</code> otherwise.
	 *
	 * @return <code>true</code> if the manager is enabled, <code>false</code> otherwise.
	 */
	public static boolean isEnabled() {
		// Short-circuits: isTransactionPending, and its clearing side effect, runs only when
		// enabled is true.
		return enabled && isTransactionPending();
	}
	
	/**
	 * Indicates if a pending transaction can be handled: a transaction is pending and the manager is either
	 * not enabled or ready.
	 *
	 * @return <code>true</code> if the pending transaction can be handled
	 */
	public static boolean canNotify() {
		// Pending and enabled returns ready; pending but not enabled returns true; nothing pending
		// returns false. When enabled, isTransactionPending is evaluated twice.
		if (isTransactionPending()) {
			if (isEnabled()) {
				return isReady();
			}

			// The manager is not enabled, but there is still a pending transaction.
			return true;
		}

		return false;
	}
	
	/**
	 * Calls {@link #doRefresh()} on the instance when notifications are enabled.
	 */
	public static void refresh() {
		try {
			// doRefresh runs only when both the notifications configuration and ConfigFlags allow
			// it. Any exception, including IllegalStateException when no instance is set, is
			// swallowed.
			boolean canEnable = ConfigManager.getContext().getNotifications().isEnabled();
			boolean enableFlagFound = ConfigFlags.isEnabled();
			boolean canOpenStatement = canEnable && enableFlagFound;
			
			if (canOpenStatement) {
				getInstance().doRefresh();
			}
		} catch(Exception exception) {
			// Forgive, nothing to refresh.
		}
	}
	
	/**
	 * Clears the context.
	 */
	public static void clearContext() {
		// Removes all four context keys whichever kind was stored; ready is left unchanged.
		ContextDataManager.remove(Type.SERIAL_NUMBER, Origin.NOTIFICATION);
		ContextDataManager.remove(Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
		ContextDataManager.remove(Type.CHALLENGE_KEY, Origin.NOTIFICATION);
		ContextDataManager.remove(Type.SECURE_CHANNEL_ACTION_ID, Origin.NOTIFICATION);

		// Reset the flag on clear.
		setEnabled(false);
	}
	
	/**
	 * Sets if this manager is ready or not.
	 *
	 * @param value <code>true</code> if ready, <code>false</code> otherwise
	 */
	public static void setReady(boolean value) {
		ready = value;
	}
	
	/**
	 * Processes a notification. Decrypts the message and stores the context.
	 *
	 * @param message Encrypted message
	 * @param refresh  <code>true</code> to enable the manager after the context is stored
	 * @param initialRegistration <code>true</code> if the context should be saved
	 */
	public static void processNotification(String message, boolean refresh, boolean initialRegistration) {
		// Messages shorter than 15 characters are ignored; 15 is the least length for which
		// substring(2, 12) and substring(14) below stay in range.
		if (!StringHelper.isEmpty(message) && message.length() >= 15) {
			// ready is reset before processing, and this method does not set it back.
			setReady(false);

			String serialNumber = null;
			String transactionActionId = null;
			String secureChannelActionId = null;
			String challengeKey = null;

			// Decrypt the message.
			EventResult responseData = CryptoEngine.parseNotification(message);
			boolean isDecrypted = responseData.getReturnCode() == 0;

			if (isDecrypted) {
				boolean challengeStored = false;

				try {
					EventData cryptoEvent = responseData.getEventData();
					serialNumber = cryptoEvent.serialNumber;
					List<DeviceToken> deviceTokens = AbstractStorageManager.getInstance().getStorage().getInstances();
					// An empty token list triggers one restoreStorage before the lookup.
					if (deviceTokens.size() == 0) {
						AbstractStorageManager.getInstance().restoreStorage();
						deviceTokens = AbstractStorageManager.getInstance().getStorage().getInstances();
					}
					DeviceToken deviceToken = null;

					for (DeviceToken localDeviceToken : deviceTokens) {
						if (localDeviceToken.isInitialized()
								&& serialNumber.compareToIgnoreCase(AbstractStorageManager.wrapInstance(localDeviceToken).getSerialNumber()) == 0) {
							deviceToken = localDeviceToken;
							break;
						}
					}

					// If no initialized token matches, deviceToken stays null and this call
					// throws; the outer catch then sends the message down the plain transaction
					// path.
					ChangeResult signedResponse = CryptoEngine.decryptNotification(deviceToken.getSecretValue(), deviceToken.getDeviceValue(), cryptoEvent, AbstractKeyManager.getInstance().getKeyForAccount(deviceToken));

					if (signedResponse.getReturnCode() != 0) {
						throw new DigipassException("");
					}

					// The decrypted result is hex. Its text is split on ";", with field 1 the
					// secure channel action id and field 2 the challenge key; with fewer fields an
					// exception lands in a catch and the plain path is used.
					String[] values = new String(StringHelper.fromHex(signedResponse.getResult())).split(";");
					secureChannelActionId = values[1];

					try {
						challengeKey = values[2];
						storeChallenge(serialNumber, challengeKey, secureChannelActionId);
						challengeStored = true;
					} catch (Exception ex) {
						// Handled below as a plain transaction message.
					}
				} catch (Exception ex) {
					// Handled below as a plain transaction message.
				}

				if (!challengeStored) {
					// Plain path: characters 2 to 11 are the serial number and everything from
					// index 14 is the transaction action id, so a 20-character message gives a
					// 10-character serial and a 6-character id.
					serialNumber = message.substring(2, 12);
					transactionActionId = message.substring(14);
					storeContext(serialNumber, transactionActionId);
				}
			} else {
				serialNumber = message.substring(2, 12);
				transactionActionId = message.substring(14);
				storeContext(serialNumber, transactionActionId);
			}

			// Persists the challenge triple when a challenge key was obtained, otherwise the
			// transaction pair; a failed backup is ignored.
			if (initialRegistration) {
				// Store the context.
				AbstractStorageManager sdkSession = AbstractStorageManager.getInstance();
				StorageState accountStore = sdkSession.getStorage();
				if (challengeKey != null) {
					accountStore.setNotificationChallenge(serialNumber, challengeKey, secureChannelActionId);
				} else {
					accountStore.setNotificationTds(serialNumber, transactionActionId);
				}

				try {
					sdkSession.backupStorage();
				} catch(DigipassException exception) {
					// Forgive, AbstractStorageManager will not be saved.
				}
			}

			// refresh enables the manager. The notification time, seconds since the epoch
			// formatted by TextUtils2, is recorded only for non-initial messages.
			if (refresh) {
				setEnabled(true);

				if (!initialRegistration) {
					String timestamp = TextUtils2.formatTimestamp(System.currentTimeMillis() / 1000);
					DeviceSession.getDevice().setNotificationTime(timestamp);
				}
			}
		}
	}
	
	/**
	 * Stores the given information as the context to open a session in.
	 *
	 * @param serialNumber        Serial number
	 * @param transactionActionId Transaction action identifier
	 */
	public static void storeContext(String serialNumber, String transactionActionId) {
		// Writes only these two keys; challenge and secure channel entries from an earlier call
		// stay until clearContext.
		ContextDataManager.store(serialNumber, Type.SERIAL_NUMBER, Origin.NOTIFICATION);
		ContextDataManager.store(transactionActionId, Type.TRANSACTION_ACTION_ID, Origin.NOTIFICATION);
	}
	
	/**
	 * Stores the given information as the context to open a session in.
	 *
	 * @param serialNumber        Serial number
	 * @param challengeKey        Challenge key
	 * @param secureChannelActionId Secure channel action identifier
	 */
	static void storeChallenge(String serialNumber, String challengeKey, String secureChannelActionId) {
		// Writes three keys; a transaction action id from an earlier storeContext stays until
		// clearContext.
		ContextDataManager.store(serialNumber, Type.SERIAL_NUMBER, Origin.NOTIFICATION);
		ContextDataManager.store(challengeKey, Type.CHALLENGE_KEY, Origin.NOTIFICATION);
		ContextDataManager.store(secureChannelActionId, Type.SECURE_CHANNEL_ACTION_ID, Origin.NOTIFICATION);
	}
	
	/**
	 * Called only through refresh when both flags allow it, and any exception it throws is
	 * swallowed there.
	 */
	protected abstract void doRefresh();
}
