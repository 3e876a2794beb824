/*
 * Runs the token-screen step that turns a user's confirmation into an OTP. continueFlow shows a
 * challenge screen, generates an OTP directly, or first runs a biometric prompt (and, if the user
 * asks, a PIN fallback) whose value feeds DigipassOperations.generateOtp. Entries returned by
 * BiometricManager.activate and resolvePinFallback use key 1 for failure, 2 for cancel and 3 for
 * fallback. Failures become DigipassExceptions, which the catch in continueFlow either shows as a
 * dialog or passes on. handleOption acts on menu choices by session state, and
 * finishAuthentication calls cancel() before DataManager completes the flow.
 */
package com.cyvevex.dp4mobile.common.managers.activation2;

import app.config.parser.model.MessageBundle;
import app.screen.ConfigFlags;
import app.core.client.base.content.screen.DialogFactory;
import app.screen.ScreenFactory;
import app.core.client.common.util.PasswordPolicy;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.CancelledException;
import app.core.client.base.errors.DigipassException;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.BiometricManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.SecretStore;

import java.util.Map;

public class BiometricAuthentication extends SelectionStep {

    public BiometricAuthentication(ScreenController screenController) {
        super(screenController);
    }

    @Override
    protected void continueFlow() {
        String applicationKey;
        String description;
        String fallbackDescription;
        String cancelText;
        String otpValue;
        try {
            // A challenge screen replaces the OTP whenever either flag asks for a challenge. Only
            // when both flags are off does the code below produce a response without a challenge.
            if (!ConfigFlags.isChallengeRequired() && !ConfigFlags.isChallengeAlwaysShown()) {
                MessageBundle messageHandler = ConfigManager.getContext().getSettings().getTokenScreen();
                PasswordPolicy activeInstance = AbstractStorageManager.getActiveInstance();
                // The biometric path needs biometrics enabled in ConfigFlags and SecretStore not
                // disabled. Otherwise the code after this block generates an OTP from null inputs.
                if (ConfigFlags.isBiometricsEnabled() && !SecretStore.isDisabled()) {
                    // Auth type 0 selects the fingerprint texts, and any other value selects the
                    // face texts. applicationKey holds the fallback description later shown by the
                    // PIN fallback prompt. fallbackDescription holds the failure text used when
                    // the entry carries no message.
                    if (ConfigFlags.getAuthType() == 0) {
                        description = messageHandler.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        applicationKey = messageHandler.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                        fallbackDescription = messageHandler.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else {
                        description = messageHandler.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                        applicationKey = messageHandler.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                        fallbackDescription = messageHandler.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }
                    String safeProfileCancelText = messageHandler.getText("Cancel");
                    String text = messageHandler.getText("Fallback");
                    Map.Entry<Integer, String> biometricReturnValue;
                    // The last argument to activate is true only when PIN fallback is enabled in
                    // settings and BiometricManager returns a non-null, non-empty value for the
                    // active instance's serial number. A null or empty stored value gives false.
                    if (ConfigManager.getInstance().getSettings().isPinFallbackEnabled() && (BiometricManager.getInstance().readValue(activeInstance.getSerialNumber()) != null && !BiometricManager.getInstance().readValue(activeInstance.getSerialNumber()).isEmpty())) {
                        biometricReturnValue = BiometricManager.getInstance().activate(description, ConfigFlags.getAuthType(), safeProfileCancelText, fallbackDescription, text, true);
                    } else {
                        biometricReturnValue = BiometricManager.getInstance().activate(description, ConfigFlags.getAuthType(), safeProfileCancelText, fallbackDescription, text, false);
                    }
                    // Key 1 is a failure, 2 a user cancel and 3 a request for the PIN fallback.
                    // Any other key counts as success, and the value stored for the serial number
                    // becomes the OTP input.
                    if(biometricReturnValue.getKey() == 1) {
                        throwAuthenticationFailure(fallbackDescription, biometricReturnValue);
                        return;
                    } else if(biometricReturnValue.getKey() == 2) {
                        // CancelledException is caught at the end of continueFlow, which then
                        // calls cancel().
                        throw new CancelledException();
                    } else if(biometricReturnValue.getKey() == 3) {
                        cancelText = messageHandler.getText("Cancel");
                        String biometricFallbackDescriptionText = messageHandler.getText("OK");
                        // The PIN fallback result reuses the same key scheme and overwrites
                        // biometricReturnValue: 1 fails, 2 cancels, and any other key supplies its
                        // value as the OTP input.
                        biometricReturnValue = AbstractPinFallbackManager.getInstance().resolvePinFallback(applicationKey,cancelText, biometricFallbackDescriptionText);
                        if (biometricReturnValue.getKey() == 1) {
                            throwAuthenticationFailure(fallbackDescription, biometricReturnValue);
                            return;
                        } else if (biometricReturnValue.getKey() == 2) {
                            throw new CancelledException();
                        } else {
                            otpValue = biometricReturnValue.getValue();
                        }
                    } else {
                        otpValue = BiometricManager.getInstance().readValue(activeInstance.getSerialNumber());
                    }
                    // generateOtp gets the value chosen above (the stored value or the PIN
                    // fallback result) and null as its second argument. The result goes straight
                    // to the derivation result screen.
                    String responseValue = DigipassOperations.generateOtp(otpValue, null);
                    session.show(ScreenFactory.createDerivationResultScreen(responseValue));
                    return;
                }
                // Without the biometric path, both generateOtp arguments are null.
                otpValue = DigipassOperations.generateOtp(null, null);
                session.show(ScreenFactory.createDerivationResultScreen(otpValue));
                return;
            }
            session.show(ScreenFactory.createChallengeScreen());
        } catch (DigipassException e) {
            if (e.getCode() != "BiometricFingerprintRecognitionAuthenticationFailed" && e.getCode() != "BiometricFaceRecognitionAuthenticationFailed") {
                throw rethrow(e);
            } else {
                session.show(DialogFactory.createErrorDialog(e));
                cancel();
            }
        } catch (CancelledException cancelled) {
            cancel();
        }
    }

    /**
     * Always throws with a fixed code. The message is the entry's value, or the given failure text
     * when b_2.e holds for that value.
     */
    private void throwAuthenticationFailure(String biometricFingerprint, Map.Entry<Integer, String> biometricReturnValue) throws DigipassException {
        if(b_2.e(biometricReturnValue.getValue())) {
            throw new DigipassException("BiometricFingerprintRecognitionAuthenticationFailed", biometricFingerprint);
        } else {
            throw new DigipassException("BiometricFingerprintRecognitionAuthenticationFailed", biometricReturnValue.getValue());
        }
    }

    @Override
    protected void proceed() {
        finishAuthentication();
    }

    /**
     * Position 0 finishes the flow. Any other position generates an OTP from session inputs 2 and
     * 11 and shows it; a DigipassException from that is shown as a dialog by handleOption.
     */
    private void selectDevice(int pos) throws DigipassException {
        if (pos == 0) {
            finishAuthentication();
        } else {
            String responseValue = DigipassOperations.generateOtp(session.getInput(2), session.getInput(11));
            session.show(ScreenFactory.createDerivationResultScreen(responseValue));
        }
    }

    private void complete() {
        finishAuthentication();
    }

    /**
     * Calls cancel() first and then DataManager.completeFlow(). proceed, complete and selectDevice
     * with position 0 all end here.
     */
    private void finishAuthentication() {
        cancel();
        DataManager.getInstance().completeFlow();
    }

    public void onStatus(int gesture) {
    }

    @Override
    public void handleOption(int pos) {
        try {
            switch (session.getState()) {
                case 19:
                    selectDevice(pos);
                    break;
                case 24:
                    complete();
                    break;
                default:
                    break;
            }
        } catch (DigipassException e) {
            session.show(DialogFactory.createErrorDialog(e));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable is thrown unchanged. Callers write
        // throw rethrow(e) so that their branch visibly ends.
        throw (T) thrown;
    }
}
