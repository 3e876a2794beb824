package com.cyvevex.dp4mobile.common.managers.activation2;

import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationValidator;
import com.cyvevex.dp4mobile.common.managers.task.LoginResultTask;

import app.core.engine.digipass.results.ChallengeResult;
import app.config.parser.activation.ActivationBase;
import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.LicenseActivation;
import app.config.parser.activation.ApplicationResources;
import app.config.parser.activation.PostActivation;
import app.config.parser.activation.ScreenContext;
import app.config.parser.activation.ActivationData;
import app.config.parser.common.OfflineHelp;
import app.config.parser.request.CommandRequest;
import app.config.parser.model.MessageBundle;
import app.screen.ConfigFlags;
import app.core.client.base.content.screen.DialogFactory;
import app.screen.ScreenFactory;
import app.root.sdk.base.model.storage.DeviceToken;
import app.core.client.base.errors.DigipassException;
import app.core.logic.common.security.PasswordChecks;
import app.core.client.common.util.PasswordPolicy;
import app.core.client.base.display.ScreenController;

import java.util.Map;

/**
 * Base step for activation: pending marks that the biometric prompt is showing and the next
 * handleEvent must settle it before the flow moves on.
 */
public abstract class ActivationStep extends TransactionStateBase {

    protected boolean shown = false;
    protected boolean pending = false;
    protected boolean forced = false;
    public boolean reset = false;
    public DeviceToken credentials = null;
    public boolean locked = false;
    public boolean ready = false;
    /** Set when the password the user chose is refused before anything is stored. */
    public boolean passwordRejected = false;
    public ApplicationResources selectedOption;

    public ActivationStep(ScreenController transactionsession) {
        super(transactionsession);
        // Starts on the first configured application, so the config must list at least one.
        selectedOption = (ApplicationResources) ConfigManager.getContext().getActivations().getDevices().get(0);
    }

    private void abort(int i) {
        cancel();
        DataManager.getInstance().showDefaultScreen();
    }

    /**
     * Returns the pair from buildChallengeResponse, first then second. The challenge argument
     * depends on the policy: null for a simple response, the fetched challenge for
     * challenge-response, otherwise a one-element array.
     */
    protected String[] resolveCredentials() {
        String[] s = null;
        PostActivation challengecontext = selectedOption.getPostActivation();
        PasswordPolicy passwordpolicy = AbstractStorageManager.getActiveInstance();
        int i = challengecontext.getCryptoAppIndex();
        String s3;

        // Encoded input takes the value held by the active password policy; plain input takes
        // session input 2.
        if (ConfigFlags.isBiometricsEnabled()) {
            s3 = BiometricManager.getInstance().readValue(passwordpolicy.getSerialNumber());
        } else {
            s3 = session.getInput(2);
        }

        ChallengeResult challengeresult;

        if (ConfigFlags.isSimpleResponse(passwordpolicy, i)) {
            s = null;
            challengeresult = DigipassOperations.buildChallengeResponse(challengecontext, i, s3, s, false);
        } else if (ConfigFlags.isChallengeResponse(passwordpolicy, i)) {
            String s2 = session.getInput(11);
            if (s2 == null) {
                // Falls back to stored context data, looked up in the order server, UI, scanner.
                s2 = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{
                    ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
            }
            // May throw before any response is built, which stops the flow at this step.
            ActivationValidator.checkChallengeLength(passwordpolicy, s2);
            s = new String[1];
            s[0] = s2;
            challengeresult = DigipassOperations.buildChallengeResponse(challengecontext, i, s3, s, false);
        } else {
            s = new String[1];
            s[0] = "";
            challengeresult = DigipassOperations.buildChallengeResponse(challengecontext, i, s3, s, false);
        }
        return new String[]{challengeresult.getFirst(), challengeresult.getSecond()};
    }

    @Override
    public void handleAction(int value) {
        try {
            if (session == null) {
                return;
            }
            int state = session.getState();
            // State 23 abandons the step and refreshes data instead of passing the value to
            // handleOption.
            if (state == 23) {
                abort(value);
            } else {
                handleOption(value);
            }
        } catch (Exception ex) {
            // a DigipassException can arrive here without being declared
            if (!(ex instanceof DigipassException)) {
                throw ex;
            }
            session.show(DialogFactory.createErrorDialog((DigipassException) ex));
        }
    }

    @Override
    public void handleEvent(int i) {
        try {
            // Only settles a biometric prompt opened by proceed(); otherwise this just continues
            // the flow.
            if (pending) {
                if (i == 17) {
                    int j = session.getState();
                    MessageBundle screensettings = null;
                    Map.Entry<Integer, String> map_entry;
                    // The state picks the bundle the prompt texts come from; any state not listed
                    // throws rather than showing an empty prompt.
                    switch (j) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                            screensettings = ((ScreenContext) selectedOption).getActivationData();
                            break;

                        case 28:
                        case 29:
                        case 30:
                            screensettings = ((ScreenContext) selectedOption).getActivationData();
                            break;

                        case 32:
                        case 33:
                        case 34:
                            screensettings = ((MultiDeviceActivation) selectedOption).getLicenseActivation();
                            break;

                        case 35:
                        case 36:
                        case 37:
                            screensettings = ((MultiDeviceActivation) selectedOption).getInstanceActivation();
                            break;

                        default:
                            throw new DigipassException("An internal error occured");
                    }

                    String s;
                    String s2;
                    // Auth type 0 takes the fingerprint texts; every other value takes the face
                    // texts.
                    if (ConfigFlags.getAuthType() == 0) {
                        s = screensettings.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        s2 = screensettings.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else {
                        s = screensettings.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                        s2 = screensettings.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }

                    map_entry = BiometricManager.getInstance().activate(s, ConfigFlags.getAuthType(), screensettings.getText("Cancel"), s2, "", false);
                    // Key 1 always throws through fail(), so pending stays set, storage is not
                    // backed up and proceed() is not reached. Key 2 disallows the token; any other
                    // key stores input 2 with the policy value and allows it.
                    if (((Integer) map_entry.getKey()).intValue() == 1) {
                        fail(s2, map_entry);
                    } else if (((Integer) map_entry.getKey()).intValue() == 2) {
                        DataManager.getInstance().getDevice().setAllowed(false);
                    } else {
                        PasswordPolicy passwordpolicy = AbstractStorageManager.getActiveInstance();
                        BiometricManager.getInstance().writeValue(session.getInput(2), passwordpolicy.getSerialNumber());
                        DataManager.getInstance().getDevice().setAllowed(true);
                    }
                } else {
                    DataManager.getInstance().getDevice().setAllowed(false);
                }
                // The token's allowed flag changed above, so storage is marked dirty and backed up
                // before pending is cleared.
                AbstractStorageManager.getInstance().getStorage().setDirty(true);
                AbstractStorageManager.getInstance().backupStorage();
                pending = false;
            }
            proceed();
        } catch (DigipassException e) {
            session.show(DialogFactory.createErrorDialog(e));
        }
    }

    protected abstract void handleOption(int i);

    @Override
    public void onStart() {
        // Only state 0 finishes the session at start; any other state leaves it running.
        if (session.getState() != 0) {
            return;
        } else {
            session.finish();
            return;
        }
    }

    public abstract void finish();

    protected void dispatchSelection(int value) throws DigipassException {
        ConfigManager configmanager = ConfigManager.getInstance();
        ActivationBase config = ConfigManager.getContext().getActivations();
        // Worked example: 1002 picks application index 2 and reloads options, 2003 sets the token
        // of device index 3, and 3001 opens option index 1. Values of 4000 and above, or below
        // 1000 other than 0, do nothing.
        if (value == 0) {
            bindDevice();
        } else {
            // selection ids encode the list they come from by their range
            if (value >= 1000 && value < 2000) {
                selectedOption = (ApplicationResources) config.getDevices().get(value - 1000);
                reloadOptions();
            } else if (value >= 2000 && value < 3000) {
                DeviceToken deviceEntry = AbstractStorageManager.getInstance().getStorage().getInstances().get(value - 2000);
                DataManager.getInstance().setDeviceToken(deviceEntry);
            } else if (value >= 3000 && value < 4000) {
                OfflineHelp optionEntry = (OfflineHelp) config.getOptions().get(value - 3000);
                session.show(ScreenFactory.createInfoPageScreen(optionEntry, 41));
            }
        }
    }

    protected abstract void reloadOptions();

    @Override
    protected void startFlow() {
        try {
            // Runs before the null session check, so the device token is prepared and stored even
            // when there is no session.
            prepareDevice();
            ContextDataManager.clear();
            if (session == null) {
                return;
            }
            if (ConfigFlags.hasOptions()) {
                session.show(ScreenFactory.createOptionListScreen());
            } else {
                reloadOptions();
            }
        } catch (Exception ex) {
            // a DigipassException can arrive here without being declared
            if (!(ex instanceof DigipassException)) {
                throw ex;
            }
            session.show(DialogFactory.createErrorDialog((DigipassException) ex));
            cancel();
        }
    }

    protected abstract CommandRequest createChallenge(String s, String s2);

    protected void prepareDevice() {
        DeviceToken devicetoken = DataManager.getInstance().getDevice();
        // With reset set, the stored token is kept even if it is inactive or null, so a token must
        // already exist in that case.
        if (!reset && (devicetoken == null || !devicetoken.isInitialized())) {
            devicetoken = new DeviceToken();
            // the password of the new instance follows the profile's format
            devicetoken.setPwdFormat(ConfigFlags.getTargetPolicyLevel());
            DataManager.getInstance().setDeviceToken(devicetoken);
        }
        if (ConfigFlags.usesCustomName()) {
            devicetoken.setName(ConfigFlags.getCustomName());
        } else {
            devicetoken.setName(ConfigFlags.getDefaultName());
        }
        // The name is set before the token is stored and backed up, so the backup holds the new
        // name.
        AbstractStorageManager.getInstance().getStorage().put(devicetoken);
        AbstractStorageManager.getInstance().backupStorage();
        // Runs after the backup, so the pending flag it sets is only persisted by a later backup.
        updateDeviceStatus();
    }

    protected void proceed() {
        shown = true;
        if (ConfigFlags.isNeverAsk()) {
            DataManager.getInstance().getDevice().setBiometricAsked(true);
            AbstractStorageManager.getInstance().backupStorage();
        }
        // The reset flag is read from and cleared on the current step held by DataManager, which
        // need not be this instance.
        ActivationStep activationstep = (ActivationStep) DataManager.getInstance().getStep();
        boolean isFingerprint;
        boolean isFace;
        if (ConfigFlags.getAuthType() == 0) {
            isFingerprint = true;
        } else {
            isFingerprint = false;
        }
        int i = ConfigFlags.getAuthType();
        if (i == 1) {
            isFace = true;
        } else {
            isFace = false;
        }

        // Skips the biometric prompt when the auth type is neither 0 nor 1, when the token has
        // expired and the current step is not a reset, when prompting is forced, or when a prompt
        // has already been settled.
        if (!isFingerprint && !isFace
                || DataManager.getInstance().getDevice().isBiometricAsked() && !activationstep.reset
                || ConfigFlags.alwaysPrompt()
                || pending) {
            if (ConfigFlags.requiresInput()) {
                forced = true;
                if (selectedOption.getPostActivation().isOnline()) {
                    startOnlineActivation();
                } else {
                    // finish() runs before the offline credentials are computed and shown.
                    finish();
                    String[] s = resolveCredentials();
                    session.show(ScreenFactory.createActivationResultScreen(selectedOption.getPostActivation(), s[0], s[1]));
                }
            } else {
                finish();
                cancel();
                DataManager.getInstance().showDefaultScreen();
            }
        } else {
            // Storage is backed up before the prompt screen is shown; pending then routes the
            // answer through handleEvent.
            AbstractStorageManager.getInstance().getStorage().setDirty(true);
            AbstractStorageManager.getInstance().backupStorage();
            session.show(DialogFactory.createBiometricDialog(isFingerprint));
            pending = true;
            activationstep.reset = false;
        }
    }

    public abstract void submit(String s, String s2, String s3, String s4) throws DigipassException;

    protected void bindDevice() {
        DataManager.getInstance().activate(credentials, session);
    }

    protected void startOnlineActivation() {
        shown = true;
        MessageBundle messagebundle = selectedOption.getPostActivation();
        // Recomputes the credentials; the challenge here is looked up only from server and UI, not
        // the scanner.
        String s = resolveCredentials()[0];
        String s2 = session.getInput(11);
        if (s2 == null) {
            s2 = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{
                ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI});
        }
        CommandRequest commandrequest = createChallenge(s, s2);
        String s3 = messagebundle.getMessage("OnlineServerActivationWaitMessage").getText();
        (new LoginResultTask(session, commandrequest)).startTask(LoginResultTask.class.getName(), s3, "OnlineServerActivationWaitMessage");
    }

    protected void updateDeviceStatus() {
        DeviceToken devicetoken = DataManager.getInstance().getDevice();
        if (devicetoken == null) {
            return;
        }
        devicetoken.setPending(false);
        PostActivation challengecontext = selectedOption.getPostActivation();
        boolean serverManaged = ConfigFlags.isServerManaged() ? true : selectedOption.isPostActivationEnabled();
        boolean online = challengecontext.isOnline();
        boolean flaggedSettings = challengecontext.getOnlinePostActivation().isDisplayMessageOnSuccess();
        // Equivalent to not (serverManaged and online and flaggedSettings). Example: online with
        // flagged settings but not server managed leaves the token pending.
        if (!serverManaged || !online || online && !flaggedSettings) {
            DataManager.getInstance().getDevice().setPending(true);
        }
    }

    /**
     * Always throws; the message is either the given one or the dialog entry's value, chosen by
     * b_2.e.
     */
    private void fail(String message, Map.Entry<Integer, String> entry) throws DigipassException {
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(entry.getValue())) {
            throw new DigipassException(message);

        } else {
            throw new DigipassException(entry.getValue());
        }
    }

    /**
     * activationCode is checked against the Identifier messages, identifier against the
     * AuthorizationCode ones. Each group throws on its first failure, and each value is capped at
     * 40 characters: 41 printable characters fail.
     */
    public static void validateInput(String activationCode, String identifier, String password) throws DigipassException {
        ActivationBase activationconfig = ConfigManager.getContext().getActivations();
        ActivationStep activationstep = (ActivationStep) DataManager.getInstance().getStep();
        MessageBundle messagebundle = null;
        boolean requiresServerCode = false;
        boolean checkServerCode = false;
        boolean strictServerCode = false;
        boolean isPasswordPresent = false;
        boolean checkPasswordStrength = false;

        // Custom flow reads its rules from the ScreenContext bundle, otherwise from the
        // ActivationResources settings; the cast must match the flow.
        if (activationstep.selectedOption instanceof ScreenContext) {
            ActivationData localScreenSettings = ((ScreenContext) activationstep.selectedOption).getActivationData();
            messagebundle = localScreenSettings;
            requiresServerCode = localScreenSettings.getOnlineActivationData().isIdentifierVisible();
            checkServerCode = localScreenSettings.getOnlineActivationData().isAuthCodeVisible();
            strictServerCode = localScreenSettings.getOnlineActivationData().isAuthStrict();
            isPasswordPresent = localScreenSettings.hasActivationPassword();
            checkPasswordStrength = localScreenSettings.isPasswordStrict();

        } else {
            LicenseActivation localActivationScreenSettings = ((MultiDeviceActivation) activationstep.selectedOption).getLicenseActivation();
            messagebundle = localActivationScreenSettings;
            requiresServerCode = localActivationScreenSettings.getOnlineLicense().isIdentifierVisible();
            checkServerCode = localActivationScreenSettings.getOnlineLicense().isAuthCodeVisible();
            strictServerCode = localActivationScreenSettings.getOnlineLicense().isAuthStrict();
            isPasswordPresent = localActivationScreenSettings.hasActivationPassword();
            checkPasswordStrength = localActivationScreenSettings.isPasswordStrict();
        }

        if (requiresServerCode) {
            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(activationCode)) {
                throw new DigipassException("IdentifierEmpty", messagebundle.getMessage("IdentifierEmpty").getText());
            }
            if (activationCode.length() > 40) {
                throw new DigipassException("IdentifierInvalid", messagebundle.getMessage("IdentifierInvalid").getText());
            }
        }
        if (checkServerCode) {

            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(identifier)) {
                throw new DigipassException("AuthorizationCodeEmpty", messagebundle.getMessage("AuthorizationCodeEmpty").getText());
            }

            if (!isPrintableAscii(identifier)) {
                throw new DigipassException("AuthorizationCodeInvalid", messagebundle.getMessage("AuthorizationCodeInvalid").getText());
            }

            if (identifier.length() > 40) {
                throw new DigipassException("AuthorizationCodeInvalid", messagebundle.getMessage("AuthorizationCodeInvalid").getText());
            }

            if (strictServerCode && !PasswordChecks.check(identifier)) {
                throw new DigipassException("AuthorizationCodeInvalid", messagebundle.getMessage("AuthorizationCodeInvalid").getText());
            }
        }

        if (isPasswordPresent) {

            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(password)) {
                throw new DigipassException("ActivationPasswordEmpty", messagebundle.getMessage("ActivationPasswordEmpty").getText());
            }

            if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.b(password)) {
                throw new DigipassException("ActivationPasswordInvalid", messagebundle.getMessage("ActivationPasswordInvalid").getText());
            }

            if (password.length() > 40) {
                throw new DigipassException("ActivationPasswordInvalid", messagebundle.getMessage("ActivationPasswordInvalid").getText());
            }

            if (checkPasswordStrength && !PasswordChecks.check(password)) {
                throw new DigipassException("ActivationPasswordInvalid", messagebundle.getMessage("ActivationPasswordInvalid").getText());
            }
        }
    }

    /**
     * Accepts only codes 32 to 126 inclusive, so a tab (9) fails. An empty string passes, and null
     * throws NullPointerException.
     */
    public static boolean isPrintableAscii(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 32 || c > 126) {
                return false;
            }
        }

        return true;
    }
}
