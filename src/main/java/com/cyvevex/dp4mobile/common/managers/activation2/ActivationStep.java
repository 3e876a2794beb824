/*
 * Runs an activation step: at start it stores a named device token, clears context data and shows
 * an option list or reloads options, then routes user actions by screen state and by selection id
 * ranges. proceed either offers biometric enrolment or moves on to activation: an online request
 * sent through LoginResultTask, or codes computed locally and shown on a result screen. The
 * pending flag links showing the biometric dialog to handleEvent, which stores the outcome, clears
 * the flag and calls proceed again. selectedOption holds the chosen activation configuration, and
 * the reset flag is read from whichever step DataManager reports as current.
 */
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

public abstract class ActivationStep extends TransactionStateBase {

    protected boolean shown = false;
    /**
     * True between proceed showing the biometric dialog and handleEvent consuming the answer;
     * while true, proceed skips the dialog.
     */
    protected boolean pending = false;
    protected boolean forced = false;
    /**
     * When true, prepareDevice keeps the existing token instead of creating a new one, and proceed
     * still offers the dialog after biometrics were already asked; proceed clears it on the
     * current step once the dialog is shown.
     */
    public boolean reset = false;
    /**
     * Handed to DataManager.activate by bindDevice; stays null unless something assigns it.
     */
    public DeviceToken credentials = null;
    public boolean locked = false;
    public boolean ready = false;
    /** Set when the password the user chose is refused before anything is stored. */
    public boolean passwordRejected = false;
    /**
     * Activation configuration in use; depending on the path it is cast to ScreenContext or
     * MultiDeviceActivation.
     */
    public ApplicationResources selectedOption;

    public ActivationStep(ScreenController session) {
        super(session);
        // Defaults to the first configured device entry; dispatchSelection ids 1000 to 1999
        // replace it later.
        selectedOption = (ApplicationResources) ConfigManager.getContext().getActivations().getDevices().get(0);
    }

    /**
     * Reached from handleAction in state 23: ends the step and returns to the default screen.
     */
    private void abort(int i) {
        cancel();
        DataManager.getInstance().showDefaultScreen();
    }

    /**
     * Gets the password from the biometric store, keyed by the active instance's serial number,
     * when biometrics are enabled, and otherwise from input 2. It then builds the response in one
     * of three challenge modes and returns the two parts of the result.
     */
    protected String[] resolveCredentials() {
        String[] challenges = null;
        PostActivation postActivation = selectedOption.getPostActivation();
        PasswordPolicy instance = AbstractStorageManager.getActiveInstance();
        int appIndex = postActivation.getCryptoAppIndex();
        String password;

        if (ConfigFlags.isBiometricsEnabled()) {
            password = BiometricManager.getInstance().readValue(instance.getSerialNumber());
        } else {
            password = session.getInput(2);
        }

        ChallengeResult result;

        if (ConfigFlags.isSimpleResponse(instance, appIndex)) {
            // Simple-response mode passes null, not an array, as the challenge list.
            challenges = null;
            result = DigipassOperations.buildChallengeResponse(postActivation, appIndex, password, challenges, false);
        } else if (ConfigFlags.isChallengeResponse(instance, appIndex)) {
            String challenge = session.getInput(11);
            if (challenge == null) {
                // With no challenge in input 11, the context value from the server, UI or scanner
                // origins is used.
                challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{
                    ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI, ContextDataManager.Origin.SCANNER});
            }
            // The length check runs before any response is computed.
            ActivationValidator.checkChallengeLength(instance, challenge);
            challenges = new String[1];
            challenges[0] = challenge;
            result = DigipassOperations.buildChallengeResponse(postActivation, appIndex, password, challenges, false);
        } else {
            challenges = new String[1];
            // Modes that are neither simple nor challenge-response get one empty challenge rather
            // than null.
            challenges[0] = "";
            result = DigipassOperations.buildChallengeResponse(postActivation, appIndex, password, challenges, false);
        }
        // Element 0 is the code that startOnlineActivation sends, and the offline result screen
        // shows both elements.
        return new String[]{result.getFirst(), result.getSecond()};
    }

    /**
     * State 23 aborts the step, and every other state goes to the subclass's handleOption.
     */
    @Override
    public void handleAction(int value) {
        try {
            if (session == null) {
                // Without a session nothing happens and no dialog can be shown.
                return;
            }
            int state = session.getState();
            if (state == 23) {
                abort(value);
            } else {
                handleOption(value);
            }
        } catch (Exception ex) {
            // a DigipassException can arrive here without being declared
            if (!(ex instanceof DigipassException)) {
                // Only DigipassException is turned into an error dialog here; any other exception
                // is rethrown to the caller.
                throw ex;
            }
            session.show(DialogFactory.createErrorDialog((DigipassException) ex));
        }
    }

    /**
     * Consumes the answer to the biometric dialog shown by proceed. Event 17 runs enrolment with
     * texts taken from the message bundle that matches the screen state, and any other event
     * disables biometrics on the device. The outcome is persisted, pending is cleared and proceed
     * runs again.
     */
    @Override
    public void handleEvent(int event) {
        try {
            if (pending) {
                if (event == 17) {
                    int state = session.getState();
                    MessageBundle messages = null;
                    Map.Entry<Integer, String> answer;
                    // States 9 to 12, 15, 16 and 28 to 30 read the activation data, 32 to 34 the
                    // license activation and 35 to 37 the instance activation. Any other state
                    // throws, and that error ends up as a dialog.
                    switch (state) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 15:
                        case 16:
                            messages = ((ScreenContext) selectedOption).getActivationData();
                            break;

                        case 28:
                        case 29:
                        case 30:
                            messages = ((ScreenContext) selectedOption).getActivationData();
                            break;

                        case 32:
                        case 33:
                        case 34:
                            messages = ((MultiDeviceActivation) selectedOption).getLicenseActivation();
                            break;

                        case 35:
                        case 36:
                        case 37:
                            messages = ((MultiDeviceActivation) selectedOption).getInstanceActivation();
                            break;

                        default:
                            throw new DigipassException("An internal error occured");
                    }

                    String description;
                    String failedMessage;
                    // Auth type 0 selects the fingerprint texts, and any other value selects the
                    // face texts.
                    if (ConfigFlags.getAuthType() == 0) {
                        description = messages.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        failedMessage = messages.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else {
                        description = messages.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                        failedMessage = messages.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }

                    answer = BiometricManager.getInstance().activate(description, ConfigFlags.getAuthType(), messages.getText("Cancel"), failedMessage, "", false);
                    if (answer.getKey() == 1) {
                        // fail always throws, so the storage backup, the clearing of pending and
                        // proceed are all skipped; pending stays true and the error dialog is
                        // shown instead.
                        fail(failedMessage, answer);
                    } else if (answer.getKey() == 2) {
                        // Answer key 2 disables biometrics for the device without storing
                        // anything.
                        DataManager.getInstance().getDevice().setAllowed(false);
                    } else {
                        PasswordPolicy instance = AbstractStorageManager.getActiveInstance();
                        // Stores the password from input 2 under the instance serial;
                        // resolveCredentials reads it back when biometrics are enabled.
                        BiometricManager.getInstance().writeValue(session.getInput(2), instance.getSerialNumber());
                        DataManager.getInstance().getDevice().setAllowed(true);
                    }
                } else {
                    DataManager.getInstance().getDevice().setAllowed(false);
                }
                // Both the allowed and the disallowed outcome are persisted before pending is
                // cleared.
                AbstractStorageManager.getInstance().getStorage().setDirty(true);
                AbstractStorageManager.getInstance().backupStorage();
                pending = false;
            }
            // Also runs when no dialog was pending.
            proceed();
        } catch (DigipassException e) {
            session.show(DialogFactory.createErrorDialog(e));
        }
    }

    protected abstract void handleOption(int i);

    /**
     * In state 0 the session is finished; in any other state nothing happens.
     */
    @Override
    public void onStart() {
        if (session.getState() != 0) {
            return;
        } else {
            session.finish();
            return;
        }
    }

    public abstract void finish();

    /**
     * Value 0 binds the device with credentials. Otherwise the id range selects the list and the
     * offset gives the index: 1002 picks device config 2 and reloads options, 2001 makes stored
     * instance 1 current, and 3000 shows offline help entry 0 on an info page. Ids outside these
     * ranges do nothing.
     */
    protected void dispatchSelection(int value) throws DigipassException {
        ActivationBase config = ConfigManager.getContext().getActivations();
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

    /**
     * prepareDevice and the context clear run before the session null check, so storage is updated
     * even when nothing can be shown.
     */
    @Override
    protected void startFlow() {
        try {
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
            // Unlike handleAction, a failure while starting also cancels the step after the
            // dialog.
            cancel();
        }
    }

    protected abstract CommandRequest createChallenge(String code, String challenge);

    /**
     * A fresh token replaces the current one only when reset is false and the current token is
     * missing or uninitialized. The name is then set, the token is put into storage and backed up,
     * and updateDeviceStatus recomputes its pending flag.
     */
    protected void prepareDevice() {
        DeviceToken token = DataManager.getInstance().getDevice();
        if (!reset && (token == null || !token.isInitialized())) {
            token = new DeviceToken();
            // the password of the new instance follows the profile's format
            token.setPwdFormat(ConfigFlags.getTargetPolicyLevel());
            DataManager.getInstance().setDeviceToken(token);
        }
        if (ConfigFlags.usesCustomName()) {
            token.setName(ConfigFlags.getCustomName());
        } else {
            token.setName(ConfigFlags.getDefaultName());
        }
        AbstractStorageManager.getInstance().getStorage().put(token);
        AbstractStorageManager.getInstance().backupStorage();
        updateDeviceStatus();
    }

    /**
     * Auth type 0 means fingerprint, 1 means face, and any other value means neither. The
     * activation path is taken when there is no supported type, when biometrics were already asked
     * and the current step is not reset, when the always-prompt flag is set, or while a dialog is
     * pending. Otherwise the dialog is shown. For example, auth type 2 goes straight to
     * activation.
     */
    protected void proceed() {
        shown = true;
        // In never-ask mode, biometrics are recorded as asked on every call, so later calls skip
        // the dialog unless the step is reset.
        if (ConfigFlags.isNeverAsk()) {
            DataManager.getInstance().getDevice().setBiometricAsked(true);
            AbstractStorageManager.getInstance().backupStorage();
        }
        // reset is read from the step DataManager holds, which may differ from this instance.
        ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
        boolean isFingerprint;
        boolean isFace;
        if (ConfigFlags.getAuthType() == 0) {
            isFingerprint = true;
        } else {
            isFingerprint = false;
        }
        if (ConfigFlags.getAuthType() == 1) {
            isFace = true;
        } else {
            isFace = false;
        }

        if (!isFingerprint && !isFace
                || DataManager.getInstance().getDevice().isBiometricAsked() && !step.reset
                || ConfigFlags.alwaysPrompt()
                || pending) {
            if (ConfigFlags.requiresInput()) {
                forced = true;
                if (selectedOption.getPostActivation().isOnline()) {
                    startOnlineActivation();
                } else {
                    // finish runs before the codes are computed, and the result screen gets both
                    // parts of the response.
                    finish();
                    String[] codes = resolveCredentials();
                    session.show(ScreenFactory.createActivationResultScreen(selectedOption.getPostActivation(), codes[0], codes[1]));
                }
            } else {
                // When no input is required the step ends and returns to the default screen
                // without activating.
                finish();
                cancel();
                DataManager.getInstance().showDefaultScreen();
            }
        } else {
            // Storage is persisted before the dialog is shown; pending is then set so that
            // handleEvent handles the answer.
            AbstractStorageManager.getInstance().getStorage().setDirty(true);
            AbstractStorageManager.getInstance().backupStorage();
            session.show(DialogFactory.createBiometricDialog(isFingerprint));
            pending = true;
            step.reset = false;
        }
    }

    public abstract void submit(String identifier, String authorizationCode, String activationPassword, String userId) throws DigipassException;

    protected void bindDevice() {
        DataManager.getInstance().activate(credentials, session);
    }

    /**
     * Sends the first response part together with a challenge from input 11, or from the server or
     * UI context. Unlike resolveCredentials, the scanner origin is not used here. The request is
     * built by the subclass and run as a LoginResultTask with the configured wait message.
     */
    protected void startOnlineActivation() {
        shown = true;
        MessageBundle messages = selectedOption.getPostActivation();
        String code = resolveCredentials()[0];
        String challenge = session.getInput(11);
        if (challenge == null) {
            challenge = (String) ContextDataManager.get(ContextDataManager.Type.CHALLENGE, new ContextDataManager.Origin[]{
                ContextDataManager.Origin.SERVER, ContextDataManager.Origin.UI});
        }
        CommandRequest request = createChallenge(code, challenge);
        String waitMessage = messages.getMessage("OnlineServerActivationWaitMessage").getText();
        (new LoginResultTask(session, request)).startTask(LoginResultTask.class.getName(), waitMessage, "OnlineServerActivationWaitMessage");
    }

    /**
     * Clears the token's pending flag, then sets it again unless all three hold: server-managed,
     * online, and display-message-on-success. For example, server-managed and online without that
     * flag gives pending true. The global server-managed flag overrides the option's own
     * post-activation setting.
     */
    protected void updateDeviceStatus() {
        DeviceToken token = DataManager.getInstance().getDevice();
        if (token == null) {
            return;
        }
        token.setPending(false);
        PostActivation postActivation = selectedOption.getPostActivation();
        boolean serverManaged = ConfigFlags.isServerManaged() ? true : selectedOption.isPostActivationEnabled();
        boolean online = postActivation.isOnline();
        boolean flaggedSettings = postActivation.getOnlinePostActivation().isDisplayMessageOnSuccess();
        if (!serverManaged || !online || online && !flaggedSettings) {
            DataManager.getInstance().getDevice().setPending(true);
        }
    }

    /**
     * Always throws: it uses the given message when b_2.e returns true for the entry's value, and
     * otherwise the entry's value itself.
     */
    private void fail(String message, Map.Entry<Integer, String> entry) throws DigipassException {
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(entry.getValue())) {
            throw new DigipassException(message);

        } else {
            throw new DigipassException(entry.getValue());
        }
    }

    /**
     * Validates against the current step's option: its ScreenContext activation data, or else the
     * license activation of a MultiDeviceActivation. The first failing check throws with its code
     * and localized text. activationCode is tested against the identifier rules, and identifier
     * against the authorization code rules.
     */
    public static void validateInput(String activationCode, String identifier, String password) throws DigipassException {
        ActivationBase activations = ConfigManager.getContext().getActivations();
        ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
        MessageBundle messages = null;
        boolean requiresServerCode = false;
        boolean checkServerCode = false;
        boolean strictServerCode = false;
        boolean isPasswordPresent = false;
        boolean checkPasswordStrength = false;

        if (step.selectedOption instanceof ScreenContext) {
            ActivationData activationData = ((ScreenContext) step.selectedOption).getActivationData();
            messages = activationData;
            requiresServerCode = activationData.getOnlineActivationData().isIdentifierVisible();
            checkServerCode = activationData.getOnlineActivationData().isAuthCodeVisible();
            strictServerCode = activationData.getOnlineActivationData().isAuthStrict();
            isPasswordPresent = activationData.hasActivationPassword();
            checkPasswordStrength = activationData.isPasswordStrict();

        } else {
            LicenseActivation licenseActivation = ((MultiDeviceActivation) step.selectedOption).getLicenseActivation();
            messages = licenseActivation;
            requiresServerCode = licenseActivation.getOnlineLicense().isIdentifierVisible();
            checkServerCode = licenseActivation.getOnlineLicense().isAuthCodeVisible();
            strictServerCode = licenseActivation.getOnlineLicense().isAuthStrict();
            isPasswordPresent = licenseActivation.hasActivationPassword();
            checkPasswordStrength = licenseActivation.isPasswordStrict();
        }

        if (requiresServerCode) {
            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(activationCode)) {
                throw new DigipassException("IdentifierEmpty", messages.getMessage("IdentifierEmpty").getText());
            }
            // Up to 40 characters pass; 41 throws IdentifierInvalid.
            if (activationCode.length() > 40) {
                throw new DigipassException("IdentifierInvalid", messages.getMessage("IdentifierInvalid").getText());
            }
        }
        if (checkServerCode) {

            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(identifier)) {
                throw new DigipassException("AuthorizationCodeEmpty", messages.getMessage("AuthorizationCodeEmpty").getText());
            }

            // Printability is checked before length, so an over-long code with a control character
            // reports the same error code either way.
            if (!isPrintableAscii(identifier)) {
                throw new DigipassException("AuthorizationCodeInvalid", messages.getMessage("AuthorizationCodeInvalid").getText());
            }

            if (identifier.length() > 40) {
                throw new DigipassException("AuthorizationCodeInvalid", messages.getMessage("AuthorizationCodeInvalid").getText());
            }

            // The strength check only applies when the option is strict.
            if (strictServerCode && !PasswordChecks.check(identifier)) {
                throw new DigipassException("AuthorizationCodeInvalid", messages.getMessage("AuthorizationCodeInvalid").getText());
            }
        }

        if (isPasswordPresent) {

            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.e(password)) {
                throw new DigipassException("ActivationPasswordEmpty", messages.getMessage("ActivationPasswordEmpty").getText());
            }

            // The password must also pass b_2.b before the length and strength checks.
            if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.b(password)) {
                throw new DigipassException("ActivationPasswordInvalid", messages.getMessage("ActivationPasswordInvalid").getText());
            }

            if (password.length() > 40) {
                throw new DigipassException("ActivationPasswordInvalid", messages.getMessage("ActivationPasswordInvalid").getText());
            }

            if (checkPasswordStrength && !PasswordChecks.check(password)) {
                throw new DigipassException("ActivationPasswordInvalid", messages.getMessage("ActivationPasswordInvalid").getText());
            }
        }
    }

    /**
     * Accepts only characters 32 to 126, space to tilde, so "ab\t" fails on the tab (9). An empty
     * string returns true, and a null value throws.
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
