/*
 * Performs the app's token operations on top of CryptoEngine. These cover one-time passwords,
 * challenge and transaction responses, password verification and change, a risk-based status code,
 * device parameters and request messages. Most operations read the current token from
 * DeviceSession and pass its secret and device values, with a key from AbstractKeyManager, to
 * CryptoEngine. They then hand the result to checkReturnCode, which writes the returned device
 * value back into the token, persists storage through backupStorage and turns a nonzero return
 * code into a DigipassException via mapErrorCode. A successful password operation caches the
 * password in SecretStore, and a missing password can fall back to that cached secret. Checked
 * exceptions leave through sneakyThrow, so public methods without throws clauses can still raise
 * DigipassException.
 */
package com.cyvevex.dp4mobile.common.managers;

import sdk.core.common.base.context.SdkContext;
import app.core.client.common.constants.Placeholders;
import app.core.client.base.errors.DigipassException;
import app.core.client.common.exceptions.PolicyParseException;
import app.config.parser.application.CryptoAction;
import app.config.parser.application.ServiceContext;
import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;
import app.view.ViewParameters;
import app.core.client.common.model.errors.ActivationError;
import app.screen.ConfigFlags;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.common.util.PasswordPolicy;
import app.util.TextUtils2;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.data.EventData;
import app.core.engine.digipass.results.ChallengeResult;
import app.core.engine.digipass.results.ChangeResult;
import app.core.engine.digipass.results.CommandResult;
import app.core.engine.digipass.results.DeviceInfo;
import app.core.engine.digipass.results.EventResult;
import app.core.engine.digipass.results.ResponseResult;
import app.core.engine.digipass.results.ReturnCodeResult;
import app.core.engine.digipass.scoring.risk.ScoreCalculator;
import app.core.engine.digipass.scoring.risk.ScoreException;
import app.core.engine.digipass.scoring.risk.ScoreGroup;
import app.core.engine.digipass.scoring.risk.ScoreItem;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Holds only static members and no fields, so all shared state lives in DeviceSession,
 * SecretStore, ConfigFlags and the storage, key and scoring managers it calls.
 */
public final class DigipassOperations {

    /**
     * Delegates with useServerTime false, so the timestamp comes from getTimestamp(false).
     */
    public static String generateOtp(final String password, final String challenge) {
        return generateOtpWithOptions(password, challenge, false);
    }

    /**
     * Builds an OTP from the first configured action, whose maximum length sets the OTP size and
     * whose bundle supplies error texts. The action at index 0 must be a CryptoAction, or the cast
     * throws ClassCastException, which sneakyThrow passes on unchanged.
     */
    public static String generateOtpWithOptions(final String password, final String challenge, final boolean useServerTime) {
        try {
            final PasswordPolicy tempPasswordPolicy = AbstractStorageManager.getActiveInstance();
            final CryptoAction challengeContext = (CryptoAction) ConfigManager.getContext().getApplications().getActions().get(0);
            // Only null selects the cached secret here, while validatePassword substitutes
            // whenever b_2.e(password) is true.
            final String usedPassword = (password == null) ? SecretStore.getSecret() : password;
            // The empty check runs only when the active policy requires a password, so with no
            // requirement an empty value goes on to the engine.
            if (tempPasswordPolicy.isPasswordRequired() && b_2.e(usedPassword)) {
                throw new DigipassException("PasswordEmpty", challengeContext.getMessage("PasswordEmpty").getText());
            }
            final byte[] key = DeviceSession.getDevice().getToken().getSecretValue();
            final byte[] iv = DeviceSession.getDevice().getToken().getDeviceValue();
            // useServerTime is passed straight to the storage, which decides which clock the
            // timestamp comes from.
            final long timestamp = AbstractStorageManager.getInstance().getStorage().getTimestamp(useServerTime);
            final int otpSize = challengeContext.getMaxLength();
            final ResponseResult result = CryptoEngine.generateOtp(key, iv, usedPassword, timestamp, otpSize, AbstractKeyManager.getInstance().getDefaultKey(), challenge);
            // The check runs before the secret is cached, so a failing return code throws and
            // SecretStore keeps its previous value. Any returned data is still written to the
            // token and storage is backed up first. otpSize travels in the appId slot, which
            // mapErrorCode receives as gmtOffset.
            checkReturnCodeWithMessage(challengeContext, result, false, null, otpSize, (byte) 0);
            // Reached only after a zero return code, so the cache holds a password the engine
            // accepted.
            SecretStore.setSecret(usedPassword);
            return result.getOtp();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Returns the password to use: the argument, or the cached secret when b_2.e(password) is
     * true. Checks run only when the policy requires a password, in this order: emptiness of the
     * resolved value, character rules, minimum length, then shared-token verification. The
     * character rules and the shared verification receive the argument password, while the
     * emptiness and length checks use the resolved value.
     */
    private static String validatePassword(final String password, final PasswordPolicy passwordPolicy, final MessageBundle bundle) {
        try {
            final String value = b_2.e(password) ? SecretStore.getSecret() : password;
            if (passwordPolicy.isPasswordRequired()) {
                if (b_2.e(value)) {
                    throw new DigipassException("PasswordEmpty", bundle.getMessage("PasswordEmpty").getText());
                }
                checkPasswordPolicy(password, "PasswordCharactersNotAlphanumeric", "PasswordCharactersNotNumeric", bundle);
                // Example: with a minimum length of 4, a 3-character value throws
                // PasswordTooShort, and the bundle text has %_MinLength_% replaced by "4".
                if (value.length() < passwordPolicy.getMinLength()) {
                    final String message = TextUtils2.replacePlaceholder(bundle.getMessage("PasswordTooShort").getText(), "%_MinLength_%", Integer.toString(passwordPolicy.getMinLength()));
                    throw new DigipassException("PasswordTooShort", message);
                }
                // With the password policy enabled, the password is also verified against every
                // stored token that shares it, including the current one.
                if (ConfigFlags.isPasswordPolicyEnabled()) {
                    verifyPasswordOnAllInstances(password, bundle, true);
                }
            }
            // Also returned when no password is required, in which case it may be whatever
            // SecretStore held, null or empty.
            return value;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Uses the current policy flags; pass true to checkPasswordPolicyWithFlags to apply the
     * new-password flags instead.
     */
    public static void checkPasswordPolicy(final String password, final String messageAlpha, final String messageNumeric, final MessageBundle bundle) throws DigipassException {
        checkPasswordPolicyWithFlags(password, messageAlpha, messageNumeric, bundle, false);
    }

    /**
     * Picks the numeric and alphanumeric requirement flags, taking the OnNew variants when
     * newPasswordPolicyFlag is true. It then tests the numeric rule before the alphanumeric one,
     * so a password failing both raises messageNumeric. Each message name serves both as the
     * exception code and as the bundle lookup key.
     */
    public static void checkPasswordPolicyWithFlags(final String password, final String messageAlpha, final String messageNumeric, final MessageBundle bundle, final boolean newPasswordPolicyFlag) throws DigipassException {
        boolean isNumeric = ConfigFlags.isNumericRequired();
        boolean isAlphaNumeric = ConfigFlags.isAlphanumericRequired();
        if (newPasswordPolicyFlag) {
            isNumeric = ConfigFlags.isNumericRequiredOnNew();
            isAlphaNumeric = ConfigFlags.isAlphanumericRequiredOnNew();
        }
        if (isNumeric && !b_2.c(password)) {
            throw new DigipassException(messageNumeric, bundle.getMessage(messageNumeric).getText());
        }
        if (isAlphaNumeric && !b_2.b(password)) {
            throw new DigipassException(messageAlpha, bundle.getMessage(messageAlpha).getText());
        }
    }

    /**
     * Computes a challenge-based response for application appId. The password is validated, and
     * possibly replaced by the cached secret, before the engine runs, so policy failures throw
     * first. Two conditions choose among four CryptoEngine overloads: whether the app counter slot
     * has a positive size and a challenge array was given, and whether a status code from
     * computeStatusCode is appended.
     */
    public static ChallengeResult buildChallengeResponse(final MessageBundle bundle, final int appId, final String password, final String[] challenge, final boolean needBuildDeviceParams) {
        final PasswordPolicy tempPasswordPolicy = AbstractStorageManager.getActiveInstance();
        final String usedPassword = validatePassword(password, tempPasswordPolicy, bundle);
        final DeviceInfo.AppCounter appCounterSlot = tempPasswordPolicy.getAppCounter(appId);
        ChallengeResult challengeResult;
        final byte appMajorVersion = tempPasswordPolicy.getVersion();
        String pin;
        // pin is the default key decoded with the platform default charset when the policy version
        // is at least 3 and not 56, or when UTF-8 is enabled. Otherwise it is null. Example:
        // version 2 with UTF-8 off gives null, and version 5 gives the key string.
        if ((appMajorVersion != 56 && appMajorVersion >= 3) || ConfigFlags.isUtf8Enabled()) {
            pin = new String(AbstractKeyManager.getInstance().getDefaultKey());
        } else {
            pin = null;
        }
        // The challenge array must hold at least getSize() entries, or indexing throws
        // ArrayIndexOutOfBoundsException. Null entries up to that size are replaced by empty
        // strings in the caller's own array.
        if (appCounterSlot.getSize() > 0 && challenge != null) {
            for (int nChallenge = 0; nChallenge < appCounterSlot.getSize(); ++nChallenge) {
                challenge[nChallenge] = ((challenge[nChallenge] == null) ? "" : challenge[nChallenge]);
            }
            if (needBuildDeviceParams) {
                // computeStatusCode is evaluated before the engine call, so a scoring failure
                // throws before any response is produced.
                challengeResult = CryptoEngine.generateChallengeOtp(DeviceSession.getDevice().getToken().getSecretValue(), DeviceSession.getDevice().getToken().getDeviceValue(), challenge, usedPassword, DeviceSession.getDevice().getTimeShift(), appId, pin, computeStatusCode(bundle, appId));
            } else {
                challengeResult = CryptoEngine.generateChallengeOtp(DeviceSession.getDevice().getToken().getSecretValue(), DeviceSession.getDevice().getToken().getDeviceValue(), challenge, usedPassword, DeviceSession.getDevice().getTimeShift(), appId, pin);
            }
        } else if (needBuildDeviceParams) {
            challengeResult = CryptoEngine.generateChallengeOtp(DeviceSession.getDevice().getToken().getSecretValue(), DeviceSession.getDevice().getToken().getDeviceValue(), usedPassword, DeviceSession.getDevice().getTimeShift(), appId, pin, computeStatusCode(bundle, appId));
        } else {
            challengeResult = CryptoEngine.generateChallengeOtp(DeviceSession.getDevice().getToken().getSecretValue(), DeviceSession.getDevice().getToken().getDeviceValue(), usedPassword, DeviceSession.getDevice().getTimeShift(), appId, pin);
        }
        // Writes the returned device value into the current token and backs up storage, then
        // throws a mapped error for a nonzero code, passing appId so code -4035 can read that
        // app's counter data.
        checkReturnCode(bundle, challengeResult, false, appId, (byte) 0);
        // Caching happens only after the return code check passed.
        SecretStore.setSecret(usedPassword);
        return challengeResult;
    }

    /**
     * Works like buildChallengeResponse but for event data. It uses the key that getKeyForAccount
     * gives for the current token and a timestamp from getTimestamp(false).
     */
    public static ChallengeResult buildTransactionResponse(final String password, final EventData eventData, final int appId, final MessageBundle bundle, final boolean needBuildDeviceParams) {
        final PasswordPolicy tempPasswordPolicy = AbstractStorageManager.getActiveInstance();
        final String usedPassword = validatePassword(password, tempPasswordPolicy, bundle);
        final ChallengeResult challengeResult;
        final DeviceToken currentToken = DeviceSession.getDevice().getToken();
        final String key = AbstractKeyManager.getInstance().getKeyForAccount(currentToken);
        final long timestamp = AbstractStorageManager.getInstance().getStorage().getTimestamp(false);
        if (needBuildDeviceParams) {
            challengeResult = CryptoEngine.generateEventOtp(currentToken.getSecretValue(), currentToken.getDeviceValue(), eventData, usedPassword, timestamp, appId, key, computeStatusCode(bundle, appId));
        } else {
            challengeResult = CryptoEngine.generateEventOtp(currentToken.getSecretValue(), currentToken.getDeviceValue(), eventData, usedPassword, timestamp, appId, key);
        }
        checkReturnCode(bundle, challengeResult, false, appId, (byte) 0);
        SecretStore.setSecret(usedPassword);
        return challengeResult;
    }

    /**
     * Checks the password against the current token only; when b_2.e(password) is true nothing
     * happens. Code -4029 becomes PasswordWrong with the remaining tries, -4030 becomes
     * ApplicationLocked, and any other nonzero code is mapped through toActivationErrorByCode with
     * offset 0.
     */
    public static void verifyPassword(final String password, final MessageBundle messageBundle) {
        try {
            if (!b_2.e(password)) {
                final DeviceToken token = DeviceSession.getDevice().getToken();
                final String key = AbstractKeyManager.getInstance().getKeyForAccount(token);
                final CommandResult result = CryptoEngine.verifyPassword(token.getSecretValue(), token.getDeviceValue(), password, key);
                // The token's data is updated before the return code is inspected, so a failed try
                // still changes the token, and it is backed up before the code is checked.
                token.setDeviceValue(result.getData());
                AbstractStorageManager.getInstance().backupStorage();
            // Example: -4029 with getRemainingTries() of 2 throws PasswordWrong, with
            // %_RemainingTries_% in the bundle text replaced by "2".
            if (result.getReturnCode() == -4029) { 
                    final int remainingTries = result.getRemainingTries();
                    final String message = TextUtils2.replacePlaceholder(messageBundle.getMessage("PasswordWrong").getText(), "%_RemainingTries_%", ""+ remainingTries);
                    throw new DigipassException("PasswordWrong", message);
                } else if (result.getReturnCode() == -4030) {
                    throw new DigipassException("ApplicationLocked", messageBundle.getMessage("ApplicationLocked").getText());
                } else if (result.getReturnCode() != 0) {
                    throw new DigipassException(toActivationErrorByCode(messageBundle, result.getReturnCode(), 0));
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Verifies the password against each stored token for which isShared holds. With
     * verifyOtherDevice false the current token is skipped. All results are gathered before
     * anything is thrown, so every checked token gets its updated device value and a single
     * backupStorage persists them all. Errors are raised by precedence: locked, then wrong
     * password, then any other code.
     */
    public static void verifyPasswordOnAllInstances(final String password, final MessageBundle messageBundle, final boolean verifyOtherDevice) {
        try {
            if (!b_2.e(password)) {
                final List<DeviceToken> tokens = AbstractStorageManager.getInstance().getStorage().getInstances();
                if (tokens.size() > 0) {
                    CommandResult result = null;
                    // indexOf relies on DeviceToken equality; if the current token is not in the
                    // list the index is -1 and no token is skipped.
                    final int tokenIdx = tokens.indexOf(DeviceSession.getDevice().getToken());
                    // Turns false once any token returns -4029, and from then on means a wrong
                    // password was seen.
                    boolean emptyPassword = true;
                    boolean lockedApplication = false;
                    int remainingTries = -1;
                    int otherErrorCode = -1;
                    for (int i = 0; i < tokens.size(); ++i) {
                        if (!isShared(tokens.get(i))) {
                            continue;
                        }
                        if (verifyOtherDevice || i != tokenIdx) {
                            final DeviceToken token = tokens.get(i);
                            final String key = AbstractKeyManager.getInstance().getKeyForAccount(token);
                            result = CryptoEngine.verifyPassword(token.getSecretValue(), token.getDeviceValue(), password, key);
                            token.setDeviceValue(result.getData());
                            if (result.getReturnCode() == -4029) {
                                emptyPassword = false;
                                // When several tokens return -4029, the count from the last one in
                                // list order is reported.
                                remainingTries = result.getRemainingTries();
                            } else if (result.getReturnCode() == -4030) {
                                lockedApplication = true;
                            } else if (result.getReturnCode() != 0) {
                                otherErrorCode = result.getReturnCode();
                            }
                        }
                    }
                    // Runs before any throw, so try counters and lock states the engine returned
                    // are stored even when the call fails; it also runs when no token was shared.
                    AbstractStorageManager.getInstance().backupStorage();
                    // Example: one token locked and another reporting a wrong password gives
                    // ApplicationLocked, because that check comes first.
                    if (lockedApplication) {
                        throw new DigipassException("ApplicationLocked", messageBundle.getMessage("ApplicationLocked").getText());
                    }
                    if (!emptyPassword) {
                        final String message = TextUtils2.replacePlaceholder(messageBundle.getMessage("PasswordWrong").getText(), "%_RemainingTries_%", Integer.toString(remainingTries));
                        throw new DigipassException("PasswordWrong", message);
                    }
                    if (otherErrorCode != -1) {
                        // The error is mapped from the last other code the loop met.
                        throw new DigipassException(toActivationErrorByCode(messageBundle, otherErrorCode, 0));
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Whether the instance shares the one password of a multi-device licence.
     */
    private static boolean isShared(final DeviceToken token) {
        // The storage manager wraps the token so its policy flag can be read.
        return AbstractStorageManager.wrapInstance(token).supportsPasswordSharing();
    }

    /**
     * Processes event data with the current token and the default key, returning the engine's
     * result string on code 0. Unlike the other operations, this one neither writes the device
     * value back nor backs up storage. A failure maps through toActivationErrorByType with
     * eventData.counter as the command type.
     */
    public static String generateEventOtp(final EventData eventData, final MessageBundle bundle) throws DigipassException {
        final ChangeResult e = CryptoEngine.processEventData(DeviceSession.getDevice().getToken().getSecretValue(), DeviceSession.getDevice().getToken().getDeviceValue(), eventData, AbstractKeyManager.getInstance().getDefaultKey());
        if (e.getReturnCode() == 0) {
            return e.getResult();
        }
        throw new DigipassException(toActivationErrorByType(bundle, e.getReturnCode(), eventData.counter));
    }

    /**
     * Validates both passwords with messages from the change-password screen, in fixed order:
     * emptiness, minimum length, character rules, confirmation. It then changes the password
     * either on all shared tokens, when the password policy is enabled, or on the current token
     * only. When the policy levels differ it updates the stored password format, and it caches the
     * new password last.
     */
    public static void changePassword(final String oldPassword, final String newPassword, final String confirm) throws DigipassException {
        final MessageBundle bundle = ConfigManager.getContext().getSettings().getChangePasswordScreen();
        final PasswordPolicy passwordPolicy = AbstractStorageManager.getActiveInstance();
        if (b_2.e(oldPassword) && passwordPolicy.isPasswordRequired()) {
            throw new DigipassException("OldPasswordEmpty", bundle.getMessage("OldPasswordEmpty").getText());
        }
        if (b_2.e(newPassword)) {
            throw new DigipassException("NewPasswordEmpty", bundle.getMessage("NewPasswordEmpty").getText());
        }
        final int minLength = passwordPolicy.getMinLength();
        // The old password length is checked only when a password is required, and the same
        // minimum applies to both. Example: with a minimum of 6, a new password "12345" throws
        // NewPasswordTooShort with "6" substituted.
        if (passwordPolicy.isPasswordRequired() && oldPassword.length() < minLength) {
            final String message = TextUtils2.replacePlaceholder(bundle.getMessage("OldPasswordTooShort").getText(), "%_MinLength_%", Integer.toString(minLength));
            throw new DigipassException("OldPasswordTooShort", message);
        }
        if (newPassword.length() < minLength) {
            final String message = TextUtils2.replacePlaceholder(bundle.getMessage("NewPasswordTooShort").getText(), "%_MinLength_%", Integer.toString(minLength));
            throw new DigipassException("NewPasswordTooShort", message);
        }
        // The old password is judged by the current character flags and the new one by the OnNew
        // flags, so the policy can tighten on change.
        checkPasswordPolicyWithFlags(oldPassword, "OldPasswordCharactersNotAlphanumeric", "OldPasswordCharactersNotNumeric", bundle, false);
        checkPasswordPolicyWithFlags(newPassword, "NewPasswordCharactersNotAlphanumeric", "NewPasswordCharactersNotNumeric", bundle, true);
        // The comparison is exact and case-sensitive, and a null confirm fails it; it runs only
        // when confirmation is enabled.
        if (ConfigFlags.isConfirmPasswordEnabled() && !newPassword.equals(confirm)) {
            throw new DigipassException("ConfirmationPasswordIncorrect", bundle.getMessage("ConfirmationPasswordIncorrect").getText());
        }
        if (ConfigFlags.isPasswordPolicyEnabled()) {
            final List<DeviceToken> tokens = AbstractStorageManager.getInstance().getStorage().getInstances();
            boolean emptyPassword = true;
            boolean compliantPassword = false;
            boolean lockedApplication = false;
            int otherErrorCode = -1;
            // The change is applied to every stored token that shares the password, not just the
            // current one, so all instances keep the same password.
            for (final DeviceToken token : tokens) {
                if (!isShared(token)) {
                    continue;
                }
                final String key = AbstractKeyManager.getInstance().getKeyForAccount(token);
                // Every shared token gets the same old and new password, and each returned device
                // value is stored whether or not that token succeeded.
                final ReturnCodeResult result = CryptoEngine.changePassword(token.getSecretValue(), token.getDeviceValue(), oldPassword, newPassword, key);
                token.setDeviceValue(result.getData());
                if (result.getReturnCode() == -4029) {
                    emptyPassword = false;
                } else if (result.getReturnCode() == -4028) {
                    compliantPassword = true;
                } else if (result.getReturnCode() == -4030) {
                    lockedApplication = true;
                } else if (result.getReturnCode() != 0) {
                    otherErrorCode = result.getReturnCode();
                }
            }
            // Persists every token's updated device value before any error is thrown.
            AbstractStorageManager.getInstance().backupStorage();
            // Errors are raised by precedence: locked (-4030), weak (-4028), wrong (-4029), then
            // any other code as InternalError with that code substituted.
            if (lockedApplication) {
                throw new DigipassException("ApplicationLocked", bundle.getMessage("ApplicationLocked").getText());
            }
            if (compliantPassword) {
                throw new DigipassException("PasswordWeak", bundle.getMessage("PasswordWeak").getText());
            }
            if (!emptyPassword) {
                throw new DigipassException("PasswordWrong", bundle.getMessage("PasswordWrong").getText());
            }
            if (otherErrorCode != -1) {
                final String message = TextUtils2.replacePlaceholder(bundle.getMessage("InternalError").getText(), "%_ErrorCode_%", Integer.toString(otherErrorCode));
                throw new DigipassException("InternalError", message);
            }
            // Reached only when every shared token succeeded. The format is then raised to the
            // target level on all shared tokens, and storage is saved a second time.
            if (ConfigFlags.getCurrentPolicyLevel() != ConfigFlags.getTargetPolicyLevel()) {
                for (final DeviceToken token : tokens) {
                    if (!isShared(token)) {
                        continue;
                    }
                    token.setPwdFormat(ConfigFlags.getTargetPolicyLevel());
                }
                AbstractStorageManager.getInstance().backupStorage();
            }
        } else {
            final DeviceToken token = DeviceSession.getDevice().getToken();
            final String key = AbstractKeyManager.getInstance().getKeyForAccount(token);
            final ReturnCodeResult result = CryptoEngine.changePassword(token.getSecretValue(), token.getDeviceValue(), oldPassword, newPassword, key);
            // Throws on a nonzero code after storing the returned data, so the format update and
            // secret caching below are skipped on failure.
            checkReturnCode(bundle, result, false, 0, (byte) 0);
            if (ConfigFlags.getCurrentPolicyLevel() != ConfigFlags.getTargetPolicyLevel()) {
                DeviceSession.getDevice().getToken().setPwdFormat(ConfigFlags.getTargetPolicyLevel());
                AbstractStorageManager.getInstance().backupStorage();
            }
        }
        // Runs only when no exception occurred, so the cache then holds the new password.
        SecretStore.setSecret(newPassword);
    }

    /**
     * Builds three groups of weighted boolean ScoreItems (platform, user and context), each with
     * its own threshold from the score-generation settings. ScoreCalculator reduces them to a
     * byte. A ScoreException becomes a DigipassException whose InternalError text carries the
     * score error code. Any other exception becomes InternalError, with its text taken from the
     * global settings.
     */
    public static byte computeStatusCode(final MessageBundle bundle, final int appId) {
        try {
            try {
                final ViewParameters scoreGeneration = ConfigManager.getInstance().getSettings().getScoreGeneration();
                final Vector<ScoreItem> platformItems = new Vector<ScoreItem>();
                // This item is true when the device's rooting status equals 2, with the configured
                // rooting weight.
                platformItems.add(new ScoreItem(DeviceSession.getDevice().getRootingStatus() == 2, (float) scoreGeneration.getRootingStatusWeight()));
                final String level = AbstractScoringManager.getInstance().getRiskLevel();
                final int riskScore = AbstractScoringManager.getInstance().getRiskScore();
                double weight = 0.0;
                boolean outdated;
                // riskScore chooses whose minimum version and weight apply: 0 Android, 1 iOS, 2
                // Windows Phone, 3 BlackBerry. level is compared with that minimum through
                // TextUtils2.matches, and no match marks the item outdated. Any other value adds a
                // false item with weight 0.
                switch (riskScore) {
                    case 0: {
                        outdated = !TextUtils2.matches(level, scoreGeneration.getAndroidMinimumVersion());
                        weight = scoreGeneration.getAndroidVersionWeight();
                        break;
                    }
                    case 1: {
                        outdated = !TextUtils2.matches(level, scoreGeneration.getIosMinimumVersion());
                        weight = scoreGeneration.getIosVersionWeight();
                        break;
                    }
                    case 2: {
                        outdated = !TextUtils2.matches(level, scoreGeneration.getWindowsPhoneMinimumVersion());
                        weight = scoreGeneration.getWindowsPhoneVersionWeight();
                        break;
                    }
                    case 3: {
                        outdated = !TextUtils2.matches(level, scoreGeneration.getBlackBerryMinimumVersion());
                        weight = scoreGeneration.getBlackBerryVersionWeight();
                        break;
                    }
                    default: {
                        outdated = false;
                        break;
                    }
                }
                platformItems.addElement(new ScoreItem(outdated, (float) weight));
                final ScoreGroup platformGroup = new ScoreGroup(platformItems, (float) scoreGeneration.getPlatformThreshold());
                final Vector<ScoreItem> userItems = new Vector<ScoreItem>();
                // This item is true when the active policy does not require a password.
                userItems.addElement(new ScoreItem(!AbstractStorageManager.getActiveInstance().isPasswordRequired(), (float) scoreGeneration.getPasswordProtectedWeight()));
                // The biometry item is added only when biometrics are enabled, and it is true when
                // the PIN is not disabled.
                if (ConfigFlags.isBiometricsEnabled()) {
                    userItems.addElement(new ScoreItem(!ConfigFlags.isPinDisabled(), (float) scoreGeneration.getBiometryProtectedWeight()));
                }
                final ScoreGroup userGroup = new ScoreGroup(userItems, (float) scoreGeneration.getUserThreshold());
                final Vector<ScoreItem> contextItems = new Vector<ScoreItem>();
                // The single context item is true when the device check manager does not report
                // the device as flagged.
                contextItems.addElement(new ScoreItem(!AbstractDeviceCheckManager.getInstance().isFlagged(), (float) scoreGeneration.getGeolocationPositionWeight()));
                final ScoreGroup contextGroup = new ScoreGroup(contextItems, (float) scoreGeneration.getContextThreshold());
                return ScoreCalculator.calculate(platformGroup, userGroup, contextGroup);
            }
            catch (ScoreException scoreException) {
                final String msg = TextUtils2.replacePlaceholder(bundle.getMessage("InternalError").getText(), "%_ErrorCode_%", Integer.toString(scoreException.getErrorCode()));
                throw new DigipassException(msg, scoreException);
            }
            catch (Exception ex) {
                final String msg = ConfigManager.getInstance().getSettings().getMessage("InternalError").getText();
                throw new DigipassException("InternalError", msg, ex);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Collects request parameters from the token's device info. The serial number is always added,
     * the sequence number when present, and the name and user id unless b_2.e rejects them.
     * Readable active counters are added as APPCOUNTER_<index>. If any counter considered is
     * locked, GMTTIME and CSTIMESHIFT are added as well. Hashtable.put throws NullPointerException
     * for a null value, so the serial number must not be null.
     */
    public static Hashtable<String, String> buildDeviceParameters(final DeviceToken token) {
        final Hashtable<String, String> params = new Hashtable<String, String>();
        final DeviceInfo deviceInfo = CryptoEngine.readDeviceInfo(token.getSecretValue(), token.getDeviceValue());
        params.put("SERIALNUMBER", deviceInfo.getSerialNumber());
        if (deviceInfo.hasSequenceNumber()) {
            params.put("SEQUENCENUMBER", Integer.toString(deviceInfo.getSequenceNumber()));
        }
        final String identifier = token.getName();
        if (!b_2.e(identifier)) {
            params.put("IDENTIFIER", identifier);
        }
        final String userIdentifier = token.getUserId();
        if (!b_2.e(userIdentifier)) {
            params.put("USERID", userIdentifier);
        }
        final List<Object> items = ConfigManager.getContext().getApplications().getActions();
        boolean getGmtTimeAndTimeShift = false;
        // With counter and counter sync both enabled, every counter the device reports is
        // considered. Otherwise only counters tied to enabled configured actions are.
        if (ConfigFlags.isCounterEnabled() && ConfigFlags.isCounterSyncEnabled()) {
            final DeviceInfo.AppCounter[] appCounters = deviceInfo.getAppCounters();
            for (int i = 0; i < appCounters.length; ++i) {
                if (appCounters[i].isActive()) {
                    if (appCounters[i].isLocked()) {
                        getGmtTimeAndTimeShift = true;
                    }
                    if (appCounters[i].isReadable()) {
                        // The key uses the counter's own index, not its position in the array.
                        params.put("APPCOUNTER_" + appCounters[i].getIndex(), Long.toString(appCounters[i].getValue()));
                    }
                }
            }
        }
        else {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i) instanceof CryptoAction) {
                    final CryptoAction configElement = (CryptoAction) items.get(i);
                    // Only action indexes above 0 are looked up, and index n reads array slot n-1,
                    // so crypto app index 2 reads getAppCounters()[1]. The reported value then
                    // comes from getAppCounter, which searches by getIndex.
                    if (ConfigFlags.isEnabledFor(configElement) && configElement.getCryptoAppIndex() > 0) {
                        final DeviceInfo.AppCounter appCounter = deviceInfo.getAppCounters()[configElement.getCryptoAppIndex() - 1];
                        if (appCounter != null && appCounter.isActive()) {
                            if (appCounter.isLocked()) {
                                getGmtTimeAndTimeShift = true;
                            }
                            if (appCounter.isReadable()) {
                                params.put("APPCOUNTER_" + configElement.getCryptoAppIndex(), Long.toString(getAppCounter(deviceInfo, configElement.getCryptoAppIndex())));
                            }
                        }
                    }
                } else if (items.get(i) instanceof ServiceContext) {
                    final ServiceContext serviceElement = (ServiceContext) items.get(i);
                    if (ConfigFlags.isEnabledFor(serviceElement)) {
                        final DeviceInfo.AppCounter authenticationCounter = deviceInfo.getAppCounters()[serviceElement.getAuthenticationCryptoAppIndex() - 1];
                        final DeviceInfo.AppCounter signatureCounter = deviceInfo.getAppCounters()[serviceElement.getSignatureCryptoAppIndex() - 1];
                        // A service reports its counters only when both its authentication and
                        // signature counters exist and are active. A lock on either adds the time
                        // fields.
                        if (authenticationCounter != null && signatureCounter != null && authenticationCounter.isActive() && signatureCounter.isActive()) {
                            if (authenticationCounter.isLocked() || signatureCounter.isLocked()) {
                                getGmtTimeAndTimeShift = true;
                            }
                            if (authenticationCounter.isReadable()) {
                                params.put("APPCOUNTER_" + serviceElement.getAuthenticationCryptoAppIndex(), Long.toString(getAppCounter(deviceInfo, serviceElement.getAuthenticationCryptoAppIndex())));
                            }
                            if (signatureCounter.isReadable()) {
                                params.put("APPCOUNTER_" + serviceElement.getSignatureCryptoAppIndex(), Long.toString(getAppCounter(deviceInfo, serviceElement.getSignatureCryptoAppIndex())));
                            }
                        }
                    }
                }
            }
        }
        // Time fields are added once, however many locked counters were seen.
        if (getGmtTimeAndTimeShift) {
            params.put("GMTTIME", Long.toString(deviceInfo.getGmtTime()));
            params.put("CSTIMESHIFT", String.valueOf(DeviceSession.getDevice().getTimeShift()));
        }
        return params;
    }

    public static Hashtable<String, String> getDeviceParameters() {
        // Uses the token of the current DeviceSession device.
        return buildDeviceParameters(DeviceSession.getDevice().getToken());
    }

    /**
     * Searches linearly by getIndex. If several counters match, the last one wins, and 0 is
     * returned when none matches.
     */
    private static long getAppCounter(final DeviceInfo deviceInfo, final int index) {
        long result = 0L;
        for (int i = 0; i < deviceInfo.getAppCounters().length; ++i) {
            final DeviceInfo.AppCounter appCounter = deviceInfo.getAppCounters()[i];
            if (appCounter.getIndex() == index) {
                result = appCounter.getValue();
            }
        }
        return result;
    }

    public static void synchronizeTime(final long newTimeShift) {
        // Integer division truncates toward zero: 90500 becomes 90, and -1500 becomes -1.
        final long currentMilli = newTimeShift / 1000L;
        final long newServerTime = CryptoEngine.toServerTime(currentMilli);
        DeviceSession.getDevice().setServerTime(newServerTime);
        // Persists the new server time right away, so later timestamps read from storage see it.
        AbstractStorageManager.getInstance().backupStorage();
    }

    /**
     * Fetches event data for the challenge with command byte 1 and the account key. Any nonzero
     * return code yields null instead of an exception, so callers must check for null, and nothing
     * is written back to the token.
     */
    public static EventData getEventChallenge(final DeviceToken currentToken, final String challenge) {
        final EventResult result = CryptoEngine.fetchEventData(currentToken.getSecretValue(), currentToken.getDeviceValue(), challenge, (byte) 1, AbstractKeyManager.getInstance().getKeyForAccount(currentToken));
        if (result.getReturnCode() == 0) {
            return result.getEventData();
        }
        return null;
    }

    /**
     * Without a ConfigManager instance there is no bundle, so a fixed English text with the code
     * substituted is returned and the key is null. Example: -4029 gives "An internal error
     * occurred with code : -4029.". Otherwise the code is mapped with the global settings bundle.
     */
    public static ActivationError toActivationError(final ReturnCodeResult result) throws DigipassException {
        if (ConfigManager.getInstance() == null) {
            final String message = TextUtils2.replacePlaceholder("An internal error occurred with code : %_ErrorCode_%.", "%_ErrorCode_%", Integer.toString(result.getReturnCode()));
            return new ActivationError(null, message);
        }
        return mapErrorCode(ConfigManager.getInstance().getSettings(), result, false, (byte) 0, null, 0);
    }

    /**
     * The command type picks among the transaction, deactivation and multi-device messages for
     * codes -4068 to -4071.
     */
    public static ActivationError toActivationErrorByType(final MessageBundle bundle, final int errorCode, final byte commandType) throws DigipassException {
        return mapErrorCode(bundle, new ReturnCodeResult(errorCode), false, commandType, null, 0);
    }

    /**
     * Maps with no realData, so any policy the mapping needs comes from the active stored
     * instance.
     */
    public static ActivationError toActivationErrorByCode(final MessageBundle bundle, final int errorCode, final int gmtOffset) throws DigipassException {
        return toActivationErrorWithOffset(bundle, new ReturnCodeResult(errorCode), gmtOffset);
    }

    public static ActivationError toActivationErrorByCode(final int errorCode) throws DigipassException {
        return toActivationError(new ReturnCodeResult(errorCode));
    }

    /**
     * gmtOffset reaches mapErrorCode, where code -4035 uses it to choose the app counter.
     */
    public static ActivationError toActivationErrorWithOffset(final MessageBundle bundle, final ReturnCodeResult result, final int gmtOffset) throws DigipassException {
        return mapErrorCode(bundle, result, false, (byte) 0, null, gmtOffset);
    }

    /**
     * Turns an engine return code into an ActivationError that pairs a message key with its text
     * from the bundle. isPassword switches some codes to activation-password texts, and
     * commandType chooses between message-image and signature texts. realData and gmtOffset matter
     * only where policy data is needed: codes -4026 and -4035 and the %_RemainingTries_%
     * placeholder. Any exception raised while building the message is wrapped in a
     * DigipassException.
     */
    private static ActivationError mapErrorCode(final MessageBundle bundle, final ReturnCodeResult result, boolean isPassword, final byte commandType, String realData, final int gmtOffset) throws DigipassException {
        String message = null;
        String key = null;
        try {
            switch (result.getReturnCode()) {
                // No break, so -4524 sets isPassword and falls into -4023, always giving
                // ActivationPasswordInvalid. -4023 alone gives it only when isPassword was passed
                // as true.
                case -4524: {
                    isPassword = true;
                }
                case -4023: {
                    if (isPassword) {
                        message = bundle.getMessage("ActivationPasswordInvalid").getText();
                        key = "ActivationPasswordInvalid";
                        break;
                    }
                    message = bundle.getMessage("ActivationCodeInvalid").getText();
                    key = "ActivationCodeInvalid";
                    break;
                }
                case -4019: {
                    message = bundle.getMessage("ActivationDataIncorrectFormat").getText();
                    key = "ActivationDataIncorrectFormat";
                    break;
                }
                case -4018: {
                    message = bundle.getMessage("ActivationDataIncorrectLength").getText();
                    key = "ActivationDataIncorrectLength";
                    break;
                }
                case -4013: {
                    if (isPassword) {
                        message = bundle.getMessage("ActivationDataIncorrectFormat").getText();
                        key = "ActivationDataIncorrectFormat";
                        break;
                    }
                    message = bundle.getMessage("ActivationCodeIncorrectFormat").getText();
                    key = "ActivationCodeIncorrectFormat";
                    break;
                }
                case -4012: {
                    if (isPassword) {
                        message = bundle.getMessage("ActivationDataIncorrectLength").getText();
                        key = "ActivationDataIncorrectLength";
                        break;
                    }
                    message = bundle.getMessage("ActivationCodeIncorrectLength").getText();
                    key = "ActivationCodeIncorrectLength";
                    break;
                }
                case -4026: {
                    // The policy comes from realData when given, or from the active instance; its
                    // minimum length fills %_MinLength_%.
                    final PasswordPolicy policy = parseActivationData(bundle, realData, gmtOffset);
                    int minLength = policy.getMinLength();
                    message = TextUtils2.replacePlaceholder(bundle.getMessage("PasswordTooShort").getText(), "%_MinLength_%", Integer.toString(minLength));
                    key = "PasswordTooShort";
                    break;
                }
                case -4025: {
                    message = bundle.getMessage("PasswordEmpty").getText();
                    key = "PasswordEmpty";
                    break;
                }
                case -4010: {
                    message = bundle.getMessage("SerialNumberIncorrectLength").getText();
                    key = "SerialNumberIncorrectLength";
                    break;
                }
                case -4009: {
                    message = bundle.getMessage("SerialNumberEmpty").getText();
                    key = "SerialNumberEmpty";
                    break;
                }
                case -4074: {
                    // The key ends up as this literal name; the value put into message here is
                    // replaced by the bundle text on the next line.
                    key = (message = "MultiDeviceLicenseActivationMessageGroupIncorrect");
                    message = bundle.getMessage("MultiDeviceLicenseActivationMessageGroupIncorrect").getText();
                    break;
                }
                case -4070:
                case -4069:
                case -4068: {
                    // Command types 3, 2, 1 and 0 select the transaction, deactivation,
                    // multi-device instance and multi-device license texts respectively.
                    if (commandType == 3) {
                        message = bundle.getMessage("TransactionMessageImageNotValid").getText();
                        key = "TransactionMessageImageNotValid";
                        break;
                    }
                    if (commandType == 2) {
                        message = bundle.getMessage("DeactivateMessageNotValid").getText();
                        key = "DeactivateMessageNotValid";
                        break;
                    }
                    if (commandType == 1) {
                        message = bundle.getMessage("MultiDeviceInstanceActivationMessageImageNotValid").getText();
                        key = "MultiDeviceInstanceActivationMessageImageNotValid";
                        break;
                    }
                    if (commandType == 0) {
                        message = bundle.getMessage("MultiDeviceLicenseActivationMessageImageNotValid").getText();
                        key = "MultiDeviceLicenseActivationMessageImageNotValid";
                        break;
                    }
                    // Unknown command types leave no message; the lookup below then fails and is rethrown
                    message = null;
                    key = null;
                    break;
                }
                case -4071: {
                    if (commandType == 3) {
                        message = bundle.getMessage("TransactionMessageSignatureNotValid").getText();
                        key = "TransactionMessageSignatureNotValid";
                        break;
                    }
                    if (commandType == 2) {
                        message = bundle.getMessage("DeactivateMessageSignatureNotValid").getText();
                        key = "DeactivateMessageSignatureNotValid";
                        break;
                    }
                    if (commandType == 1) {
                        message = bundle.getMessage("MultiDeviceInstanceActivationMessageSignatureNotValid").getText();
                        key = "MultiDeviceInstanceActivationMessageSignatureNotValid";
                        break;
                    }
                    if (commandType == 0) {
                        message = bundle.getMessage("MultiDeviceLicenseActivationMessageSignatureNotValid").getText();
                        key = "MultiDeviceLicenseActivationMessageSignatureNotValid";
                        break;
                    }
                    message = null;
                    key = null;
                    break;
                }
                case -4077: {
                    message = bundle.getMessage("MultiDeviceInstanceActivationMessageDeviceIdIncorrect").getText();
                    key = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
                    break;
                }
                case -4076: {
                    message = bundle.getMessage("MultiDeviceInstanceActivationMessageLicenseIncorrect").getText();
                    key = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
                    break;
                }
                case -4063: {
                    message = bundle.getMessage("TokenDerivationNotSupported").getText();
                    key = "TokenDerivationNotSupported";
                    break;
                }
                case -4065: {
                    message = bundle.getMessage("DataFieldsNotContiguous").getText();
                    key = "DataFieldsNotContiguous";
                    break;
                }
                case -4044: {
                    message = bundle.getMessage("DataFieldsCharactersInvalid").getText();
                    key = "DataFieldsCharactersInvalid";
                    break;
                }
                case -4003: {
                    message = bundle.getMessage("StaticVectorIncorrectFormat").getText();
                    key = "StaticVectorIncorrectFormat";
                    break;
                }
                case -4001:
                case -4002: {
                    message = bundle.getMessage("StaticVectorIncorrectLength").getText();
                    key = "StaticVectorIncorrectLength";
                    break;
                }
                case -4030: {
                    message = bundle.getMessage("ApplicationLocked").getText();
                    key = "ApplicationLocked";
                    break;
                }
                case -4029: {
                    message = bundle.getMessage("PasswordWrong").getText();
                    key = "PasswordWrong";
                    break;
                }
                case -4028: {
                    message = bundle.getMessage("PasswordWeak").getText();
                    key = "PasswordWeak";
                    break;
                }
                case -4021: {
                    message = bundle.getMessage("EventReactivationCounterIncorrectFormat").getText();
                    key = "EventReactivationCounterIncorrectFormat";
                    break;
                }
                case -4020:
                case -4014: {
                    message = bundle.getMessage("EventReactivationCounterIncorrectLength").getText();
                    key = "EventReactivationCounterIncorrectLength";
                    break;
                }
                case -4016: {
                    message = bundle.getMessage("EventReactivationCounterInvalid").getText();
                    key = "EventReactivationCounterInvalid";
                    break;
                }
                case -4015: {
                    message = bundle.getMessage("EventReactivationCounterIncorrectFormat").getText();
                    key = "EventReactivationCounterIncorrectFormat";
                    break;
                }
                case -4035: {
                    final PasswordPolicy policy = parseActivationData(bundle, realData, gmtOffset);
                    // The first data entry of app counter gmtOffset gives the minimum challenge
                    // length. When called through checkReturnCodeWithMessage, this gmtOffset holds
                    // the appId passed there.
                    final int minLength = (policy.getAppCounter(gmtOffset).getData())[0];
                    message = TextUtils2.replacePlaceholder(bundle.getMessage("ChallengeTooShort").getText(), "%_MinLength_%", Integer.toString(minLength));
                    key = "ChallengeTooShort";
                    break;
                }
                default: {
                    // Example: an unlisted code -4999 gives InternalError, with "-4999" put into
                    // %_ErrorCode_%.
                    message = TextUtils2.replacePlaceholder(bundle.getMessage("InternalError").getText(), "%_ErrorCode_%", Integer.toString(result.getReturnCode()));
                    key = "InternalError";
                    break;
                }
            }
            // Runs after every case, so any bundle text containing the placeholder, such as
            // PasswordWrong, gets the remaining tries from the policy.
            if (message.indexOf("%_RemainingTries_%") != -1) {
                final PasswordPolicy policy = parseActivationData(bundle, realData, gmtOffset);
                final int remainingTries = policy.getRemainingTries();
                message = TextUtils2.replacePlaceholder(message, "%_RemainingTries_%", Integer.toString(remainingTries));
            }
        }
        catch (Exception e) {
            // The cause's own message becomes the exception text, so a DigipassException thrown by
            // parseActivationData arrives wrapped again.
            throw new DigipassException(e.getMessage(), e);
        }
        return new ActivationError(key, message);
    }

    /**
     * Returns the active stored policy when realData is null, and otherwise parses realData. A
     * parse failure is mapped by its error code through toActivationErrorWithOffset, which passes
     * no realData, so a nested policy lookup uses the active instance.
     */
    private static PasswordPolicy parseActivationData(final MessageBundle bundle, final String realData, final int gmtOffset) throws DigipassException {
        PasswordPolicy policy = null;
        if (realData == null) {
            policy = AbstractStorageManager.getActiveInstance();
        }
        else {
            try {
                policy = new PasswordPolicy(realData);
            }
            catch (PolicyParseException e) {
                final ActivationError error = toActivationErrorWithOffset(bundle, new ReturnCodeResult(e.errorCode), gmtOffset);
                throw new DigipassException(error, e);
            }
        }
        return policy;
    }

    /**
     * Passes no override message, so mapErrorCode receives null realData.
     */
    public static void checkReturnCode(final MessageBundle bundle, final ReturnCodeResult result, final boolean isPassword, final int appId, final byte commandType) {
        checkReturnCodeWithMessage(bundle, result, isPassword, null, appId, commandType);
    }

    /**
     * Writes the result data into the current token when present, always backs up storage, and
     * only then throws for a nonzero code, so the engine's state change is kept even on failure.
     * overrideMessage is passed to mapErrorCode as realData and appId as gmtOffset.
     */
    public static void checkReturnCodeWithMessage(final MessageBundle bundle, final ReturnCodeResult result, final boolean isPassword, final String overrideMessage, final int appId, final byte commandType) {
        try {
            if (result.getData() != null) {
                DeviceSession.getDevice().getToken().setDeviceValue(result.getData());
            }
            AbstractStorageManager.getInstance().backupStorage();
            if (result.getReturnCode() != 0) {
                throw new DigipassException(mapErrorCode(bundle, result, isPassword, commandType, overrideMessage, appId));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static CommandRequest getCommandRequest(final CryptoAction activeItem) {
        // The request comes from the action's output data URL, and PostdHelper appends to that
        // same object before it is returned.
        final CommandRequest commandRequest = activeItem.getOutputData().getUrl();
        PostdHelper.appendPostd(commandRequest);
        return commandRequest;
    }

    /**
     * Fills the placeholders of the action's request with the active policy's serial and sequence
     * numbers, the OTP, the challenge entries and the user id when present.
     */
    public static CommandRequest buildMessage(final CryptoAction activeItem, final String otp, final String[] otpChallenge) {
        final CommandRequest commandRequest = getCommandRequest(activeItem);
        final PasswordPolicy tempPasswordPolicy = AbstractStorageManager.getActiveInstance();
        TextUtils2.setParameter(commandRequest, "%_SerialNumber_%", tempPasswordPolicy.getSerialNumber());
        TextUtils2.setParameter(commandRequest, "%_SequenceNumber_%", Integer.toString(AbstractStorageManager.getActiveInstance().getSequenceNumber()));
        TextUtils2.setParameter(commandRequest, "%_OTP_%", otp);
        if (otpChallenge != null) {
            for (int i = 0; i < otpChallenge.length; ++i) {
                // Entry i fills Placeholders.names[i], so the challenge order must match the
                // placeholder order.
                TextUtils2.setParameter(commandRequest, Placeholders.names[i], otpChallenge[i]);
            }
        }
        // When this flag holds for the policy and the action's app index, otpChallenge must be
        // non-null with at least one entry, because its first entry fills %_Challenge_%.
        if (ConfigFlags.isEnabledFor(tempPasswordPolicy, activeItem.getCryptoAppIndex())) {
            TextUtils2.setParameter(commandRequest, "%_Challenge_%", otpChallenge[0]);
        }
        final String userId = DeviceSession.getDevice().getToken().getUserId();
        if (!b_2.e(userId)) {
            TextUtils2.setParameter(commandRequest, "%_UserIdentifier_%", userId);
        }
        return commandRequest;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves unchanged. The
        // declared return value is never produced; it only lets callers write throw
        // sneakyThrow(x).
        throw (T) thrown;
    }
}
