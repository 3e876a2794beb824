/*
 * Answers the flows' yes/no and number questions from three sources: the loaded profile through
 * ConfigManager, the selected instance through DeviceSession and AbstractStorageManager's active
 * instance, and the current flow step through DataManager. Several answers build on others:
 * isPasswordRequired and showsDetailsFirst turn off when isBiometricsEnabled holds,
 * isChallengeRequired and isChallengeLengthChecked rest on activationSlot, and getAuthType
 * combines isSensorOffered with getRoutingMode. Every method is static and reads the live state on
 * each call, so no answer is cached. Methods that cast the current step to ActivationStep expect
 * an activation step to be running.
 */
package app.screen;

import app.config.parser.activation.ActivationBase;
import app.config.parser.activation.ApplicationResources;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.ScreenContext;
import app.config.parser.application.CryptoAction;
import app.config.parser.application.ServiceContext;
import app.config.parser.general.GeneralSettings;
import app.core.client.common.util.PasswordPolicy;
import app.root.sdk.base.model.storage.DeviceToken;
import app.screens.dialogs.SettingsScreen;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

/**
 * The switches the flows ask the loaded profile and the selected instance. A switch that the
 * profile carries reads its entry; one that no profile entry stands for keeps the plain app: its
 * branch stays off (false), or the value says what the app does without it.
 */
public final class ConfigFlags {
    /** Password format 2: letters and digits. */
    private static final int ALPHANUMERIC = 2;
    /** Password format 3: digits only. */
    private static final int NUMERIC = 3;

    private ConfigFlags() {
    }

    private static GeneralSettings settings() {
        // Goes through ConfigManager on each call rather than holding the settings, so every flag
        // reads the profile currently loaded.
        return ConfigManager.getInstance().getSettings();
    }

    /**
     * The password format the selected instance's password was set under (1 when none is selected).
     */
    public static int getCurrentPolicyLevel() {
        DeviceToken token = DeviceSession.getDevice().getToken();
        // A format of 0 counts as unset. Example: a null token or format 0 gives 1; format 3 gives
        // 3, which makes isNumericRequired true.
        return token == null || token.getPwdFormat() == 0 ? 1 : token.getPwdFormat();
    }

    /**
     * The password format the profile asks for now.
     */
    public static int getTargetPolicyLevel() {
        return settings().getPasswordFormat();
    }

    public static boolean isNumericRequired() {
        // This pair asks about the format the stored password was set under; the OnNew pair asks
        // about the profile's. Example: with current 1 and target 3, isNumericRequired is false
        // and isNumericRequiredOnNew is true.
        return getCurrentPolicyLevel() == NUMERIC;
    }

    public static boolean isAlphanumericRequired() {
        return getCurrentPolicyLevel() == ALPHANUMERIC;
    }

    public static boolean isNumericRequiredOnNew() {
        return getTargetPolicyLevel() == NUMERIC;
    }

    public static boolean isAlphanumericRequiredOnNew() {
        return getTargetPolicyLevel() == ALPHANUMERIC;
    }

    public static boolean isConfirmPasswordEnabled() {
        return settings().isPasswordConfirmation();
    }

    /**
     * Whether the selected instance (or, before one exists, the default one) asks for a password
     * to be typed: not when the biometric sensor releases it.
     */
    public static boolean isPasswordRequired() {
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        // False when no instance is active. Also false when the selected token is biometric, even
        // if the policy requires a password.
        return policy != null && policy.isPasswordRequired() && !isBiometricsEnabled();
    }

    /**
     * Password fields hide what is typed.
     */
    public static boolean getInputType() {
        return true;
    }

    /**
     * The main list links to the settings when the profile has settings entries.
     */
    public static boolean showSettingsLink() {
        // An empty list of settings screens hides the link.
        return !ConfigManager.getContext().getSettings().getScreens().isEmpty();
    }

    public static boolean isTransactionVisible(CryptoAction action) {
        // Same answer as isEnabledFor(action): the action's crypto application flag.
        return isEnabledFor(action);
    }

    /**
     * Buttons that leave a page read Cancel and Back.
     */
    public static boolean isCancelAllowed() {
        return true;
    }

    /**
     * The biometric sensor the settings offer: 0 fingerprint, 1 face.
     */
    public static int getRoutingMode() {
        return 0;
    }

    /**
     * No limit on the activation code's length beyond the engine's.
     */
    public static int getActivationCodeLength() {
        return 0;
    }

    public static int getChallengeCount() {
        return 0;
    }

    public static boolean isServiceVisible(ServiceContext service) {
        return true;
    }

    public static boolean isDeviceItemHidden(ApplicationResources device, ActivationBase activations) {
        return false;
    }

    public static boolean isDataFieldHidden(PasswordPolicy policy, CryptoAction action, int index) {
        return false;
    }

    /**
     * Several instances are kept: the profile's activations add instances rather than replace one.
     */
    public static boolean isAdvanced() {
        // A profile whose activations replace the instance gives false.
        return !ConfigManager.getContext().getActivations().isReplaceInstance();
    }

    public static boolean isUnlocked() {
        return false;
    }

    public static boolean isLocked() {
        return false;
    }

    public static boolean isNestedFlow() {
        return false;
    }

    /**
     * The activation asks for the user identifier when the profile uses one.
     */
    public static boolean isEditable() {
        return isUsernameEnabled();
    }

    /**
     * Whether the post-activation application takes a challenge: that of the activation being
     * run, else that of the profile's first activation (the derivation page's).
     */
    public static boolean isChallengeRequired() {
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        // With no active instance this returns false without calling activationSlot.
        return policy != null && isChallengeEnabled(policy);
    }

    /**
     * The activation being run ends in a post-activation code, which takes the challenge.
     */
    public static boolean isChallengeOnActivation() {
        return requiresInput();
    }

    public static boolean isSingleResult() {
        return false;
    }

    public static boolean isExitOnResult() {
        return false;
    }

    public static boolean isPasswordManaged() {
        return false;
    }

    public static boolean isPasswordVerification() {
        return false;
    }

    public static boolean isTimeInfoAtEnd() {
        return false;
    }

    /**
     * The change password entry: the selected instance has a password to change.
     */
    public static boolean isOneTimeAllowed() {
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        // Unlike isPasswordRequired, biometrics are ignored here, so the entry stays when the
        // sensor holds the password.
        return policy != null && policy.isPasswordRequired();
    }

    public static boolean isHostCodeHidden() {
        return false;
    }

    public static boolean isHidden() {
        return false;
    }

    /**
     * The main list shows the profile's secure channel actions.
     */
    public static boolean isExtendedMode() {
        return true;
    }

    /**
     * No profile entry turns the secure channel off: an action whose details come from the server
     * fetches them.
     */
    public static boolean isSecureChannelEnabled() {
        return true;
    }

    /**
     * A secure channel result goes back to the start, not to a list.
     */
    public static boolean isReturnToListEnabled() {
        return false;
    }

    public static boolean hasPreviousScreen() {
        return false;
    }

    /**
     * A secure channel message is shown before its code when the password has to be typed for it.
     */
    public static boolean showsDetailsFirst() {
        // Follows isPasswordRequired, so this is false with no active instance or with a biometric
        // token.
        return isPasswordRequired();
    }

    public static boolean isExitAllowed() {
        return false;
    }

    /**
     * The derivation code page shows whenever the profile lists it.
     */
    public static boolean isDerivationEnabled() {
        return true;
    }

    public static boolean isCreatePasswordSkipped() {
        return false;
    }

    public static boolean isEnabledFor(CryptoAction action) {
        return action.isCryptoAppEnabled();
    }

    public static boolean isEnabledFor(ServiceContext service) {
        return false;
    }

    public static boolean isEnabledFor(PasswordPolicy policy, int slot) {
        return false;
    }

    /**
     * One password for several instances: those of a multi-device licence share it when the
     * selected one says so.
     */
    public static boolean isPasswordPolicyEnabled() {
        PasswordPolicy policy = AbstractStorageManager.getActiveInstance();
        // Needs sharing support and more than one stored instance. Example: two stored instances
        // give true; one gives false even when sharing is supported.
        return policy != null && policy.supportsPasswordSharing() && getDeviceCount() > 1;
    }

    public static boolean isUtf8Enabled() {
        return false;
    }

    /**
     * The password can't stand in for the biometric sensor: the profile allows no fallback.
     */
    public static boolean isPinDisabled() {
        // Inverts the profile's fallback switch: fallback on gives false.
        return !settings().isPinFallbackEnabled();
    }

    public static boolean isCounterEnabled() {
        return false;
    }

    public static boolean isCounterSyncEnabled() {
        return false;
    }

    /**
     * Whether the profile gives the URL that registers the device for notifications.
     */
    public static boolean isEnabled() {
        // A missing registration request in the profile's notification settings turns this off.
        return ConfigManager.getContext().getNotifications().getRegistrationRequest() != null;
    }

    /**
     * App-to-app secure channel links are taken when the profile lists the addresses they may
     * answer to.
     */
    public static boolean isModeEnabled() {
        // An empty address list turns app-to-app links off.
        return !settings().getApp2AppUrls().isEmpty();
    }

    /**
     * No profile entry refuses activation links while an instance is stored, nor asks a link for
     * a serial number.
     */
    public static boolean isStrictMode() {
        return false;
    }

    public static boolean isLenientMode() {
        return false;
    }

    /**
     * No profile entry makes links wait for an activated instance.
     */
    public static boolean isRegistrationRequired() {
        return false;
    }

    /**
     * The longest activation code the engine reads: 20 decimal characters, doubled for a long
     * code, and a check digit.
     */
    public static int getMaxPinLength() {
        return 41;
    }

    /**
     * Whether an instance is activated, for a link to act on.
     */
    public static boolean isRegistered() {
        // Checks every stored instance, not only the selected one; the answer equals
        // getDeviceCount() > 0.
        return !AbstractStorageManager.getInstance().getStorage().getInstances().isEmpty();
    }

    public static boolean isProtected() {
        return false;
    }

    /**
     * Whether the selected instance's password is kept behind the biometric sensor, which
     * releases it for codes.
     */
    public static boolean isBiometricsEnabled() {
        DeviceToken token = DeviceSession.getDevice().getToken();
        // No selected token gives false.
        return token != null && token.isBiometricUsed();
    }

    /**
     * Whether the settings offer a biometric sensor.
     */
    private static boolean isSensorOffered() {
        SettingsScreen screens = ConfigManager.getContext().getSettings();
        // An index below 0 means the settings don't list that sensor; either index at 0 or above
        // is enough.
        return screens.getBiometricFingerprintIndex() >= 0 || screens.getBiometricFaceIndex() >= 0;
    }

    /**
     * The derivation code page asks for the password (and a challenge) unless the sensor
     * releases the password.
     */
    public static boolean isChallengeAlwaysShown() {
        return !isBiometricsEnabled();
    }

    public static int getDeviceCount() {
        return AbstractStorageManager.getInstance().getStorage().getInstances().size();
    }

    /**
     * The application (slot) makes a code without a challenge.
     */
    public static boolean isSimpleResponse(PasswordPolicy policy, int slot) {
        // Example: 0 challenge fields is simple, 1 is challenge-response, and 2 fields makes both
        // this and isChallengeResponse false.
        return policy.getChallengeInfo(slot).getFieldCount() == 0;
    }

    /**
     * The application (slot) makes a code over one challenge.
     */
    public static boolean isChallengeResponse(PasswordPolicy policy, int slot) {
        return policy.getChallengeInfo(slot).getFieldCount() == 1;
    }

    /**
     * The biometric sensor asked for at activation: 0 fingerprint, 1 face, -1 none (the settings
     * offer none).
     */
    public static int getAuthType() {
        // getRoutingMode always returns 0, so the result is 0 whenever a sensor is offered and -1
        // otherwise.
        return isSensorOffered() ? getRoutingMode() : -1;
    }

    /**
     * An activation step starts on its own activation; the option list is the controller's.
     */
    public static boolean hasOptions() {
        return false;
    }

    /**
     * No profile entry names new instances: an instance is named after its serial number.
     */
    public static boolean usesCustomName() {
        return false;
    }

    public static String getCustomName() {
        return null;
    }

    public static String getDefaultName() {
        return null;
    }

    /**
     * The biometric question is asked at activation, neither skipped nor forced.
     */
    public static boolean isNeverAsk() {
        return false;
    }

    public static boolean alwaysPrompt() {
        return false;
    }

    /**
     * Whether the activation being run has a post-activation: a code, or a request to the server.
     */
    public static boolean requiresInput() {
        // Only valid while the current step is an ActivationStep; the cast throws otherwise.
        return ((ActivationStep) DataManager.getInstance().getStep()).selectedOption.isPostActivationEnabled();
    }

    /**
     * The server does not manage instances the app activates.
     */
    public static boolean isServerManaged() {
        return false;
    }

    /**
     * Whether the instance's post-activation application takes a challenge.
     */
    public static boolean isChallengeEnabled(PasswordPolicy policy) {
        // One or more challenge fields in the slot chosen by activationSlot counts as taking a
        // challenge.
        return policy.getChallengeInfo(activationSlot()).getFieldCount() > 0;
    }

    /**
     * A challenge's length is checked against what the application takes.
     */
    public static boolean isChallengeLengthChecked(PasswordPolicy policy) {
        return isChallengeEnabled(policy);
    }

    private static int activationSlot() {
        // Uses the running activation's option; with any other step it falls back to the profile's
        // first activation. That list must then be non-empty and start with an
        // ApplicationResources, or get(0) or the cast throws.
        Object step = DataManager.getInstance().getStep();
        ApplicationResources option = step instanceof ActivationStep ? ((ActivationStep) step).selectedOption
                : (ApplicationResources) ConfigManager.getContext().getActivations().getDevices().get(0);
        // The slot is the crypto application index of the chosen option's post-activation.
        return option.getPostActivation().getCryptoAppIndex();
    }

    /**
     * Whether the profile offers a multi-device activation.
     */
    public static boolean isMultiDeviceEnabled() {
        // The scan stops at the first MultiDeviceActivation; an empty activation list gives false.
        for (Object item : ConfigManager.getContext().getActivations().getDevices()) {
            if (item instanceof MultiDeviceActivation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the online activation being run registers over the encrypted protocol.
     */
    public static boolean isEncryptedActivationEnabled() {
        // Requires an ActivationStep whose selected option is also a ScreenContext, or one of the
        // casts throws.
        ApplicationResources option = ((ActivationStep) DataManager.getInstance().getStep()).selectedOption;
        return ((ScreenContext) option).getActivationData().getOnlineActivationData().isAdvanced();
    }

    /**
     * Whether the profile asks the user for a user identifier at activation.
     */
    public static boolean isUsernameEnabled() {
        return ConfigManager.getContext().getActivations().hasUserIdentifier();
    }
}
