/*
 * Sends an activation request for the option chosen in the current ActivationStep, then decides
 * which screen follows. performRequest builds either an encrypted registration request, keeping
 * the generated LicenseParams in encryptionKey, or a plain request, and stores the server reply in
 * result. processResponse completes activation with both fields, so it must run after
 * performRequest on the same instance. It then reads the server's activation data and user id from
 * ContextDataManager. From the parsed PasswordPolicy and the user-id settings, it shows a password
 * setup screen, asks the PIN step for a PIN, or shows the empty screen.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.config.parser.activation.ExtraActivationData;
import app.config.parser.activation.ActivationData;
import app.config.parser.activation.ScreenContext;
import app.config.parser.request.CommandRequest;
import app.screen.ConfigFlags;
import app.screen.ScreenFactory;
import app.core.client.common.util.PasswordPolicy;
import app.core.client.base.display.ScreenController;
import app.core.client.common.exceptions.PolicyParseException;
import app.core.client.base.errors.DigipassException;
import app.core.engine.digipass.results.ReturnCodeResult;
import app.core.dsapp.api.data.LicenseParams;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationRequests;
import com.cyvevex.dp4mobile.common.managers.activation.PlainActivationRequests;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationPinStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

import java.util.Hashtable;

public class ActivationTask extends ManagedTask {

    /**
     * Set by performRequest in encrypted mode and reused by processResponse for completion. Left
     * unset in plain mode.
     */
    LicenseParams encryptionKey;
    Hashtable<String, Object> result;
    private String serialNumber;
    private String activationCode;
    private String key;

    /**
     * The arguments are stored in order as serialNumber, activationCode and key, whatever their
     * parameter names.
     */
    public ActivationTask(ScreenController context_, String deviceId_, String serverSerial_, String deviceName_) {
        context = context_;
        serialNumber = deviceId_;
        activationCode = serverSerial_;
        key = deviceName_;
    }

    @Override
    protected void performRequest() throws DigipassException {
        // The current step must be an ActivationStep whose selectedOption is a ScreenContext, or
        // these casts throw ClassCastException.
        ActivationData command = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getActivationData();
        if (ConfigFlags.isEncryptedActivationEnabled()) {
            encryptionKey = ActivationRequests.generateRegistrationParameters(key);
            CommandRequest request = ActivationRequests.buildRegistrationRequest(serialNumber, activationCode, encryptionKey, DeviceSession.getDevice().getMode());
            result = AbstractNetworkManager.getInstance().sendRequest(request, command);
        } else {
            CommandRequest request = PlainActivationRequests.buildRequest(serialNumber, activationCode, key);
            result = AbstractNetworkManager.getInstance().sendRequest(request, command);
        }
    }

    @Override
    protected void processResponse() throws DigipassException {
        // The same flag as in performRequest picks the completion routine, so the encrypted reply
        // is completed with the encryptionKey generated for it.
        if (ConfigFlags.isEncryptedActivationEnabled()) {
            ActivationRequests.completeActivation(result, serialNumber, encryptionKey, DeviceSession.getDevice().getMode());
        } else {
            PlainActivationRequests.completeActivation(result, serialNumber);
        }

        // command is fetched before the try so the catch can build its activation error from it.
        ActivationData command = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getActivationData();
        ExtraActivationData prompt = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getExtraActivation();

        try {
            // check either if a PIN code is needed or if the username SHALL to be requested
            String activationMessage = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);
            String userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
            PasswordPolicy policy = new PasswordPolicy(activationMessage);
            boolean usernameEnabled = ConfigFlags.isUsernameEnabled();
            boolean blankUserId = b_2.e(userId);
            // noUserIdNeeded is true only when the activation config has no user identifier and
            // b_2.e(userId) holds.
            boolean noUserIdNeeded = !ConfigManager.getContext().getActivations().hasUserIdentifier() && blankUserId;
            // check if userId is needed
            if (policy.hasOldPassword() && usernameEnabled && !noUserIdNeeded) {
                context.show(ScreenFactory.createPasswordSetupScreen(prompt, userId, !policy.hasOldPassword(), policy.getPasswordLength()));
            } else if (!policy.hasOldPassword() && !noUserIdNeeded) {
                // Do not set the username yet. Just request the PIN.
                ActivationPinStep status = (ActivationPinStep) DataManager.getInstance().getStep();
                // Taken when the policy has no old password and noUserIdNeeded is false. The
                // current step must then be an ActivationPinStep.
                status.requestPin();
            } else {
                // Reached when noUserIdNeeded is true, or when an old password exists but
                // usernames are disabled. The last argument is false in the first case and true in
                // the second.
                context.show(ScreenFactory.createEmptyScreen((ScreenContext) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption, userId, !policy.hasOldPassword(), policy.getPasswordLength(), !noUserIdNeeded));
            }
        } catch (PolicyParseException e) {

            // The PolicyParseException's errorCode is wrapped in a ReturnCodeResult and mapped,
            // with offset 0, to this command's activation error. The parse exception is kept as
            // the cause.
            throw new DigipassException(DigipassOperations.toActivationErrorWithOffset(command, new ReturnCodeResult(e.errorCode), 0), e);
        }
    }

}
