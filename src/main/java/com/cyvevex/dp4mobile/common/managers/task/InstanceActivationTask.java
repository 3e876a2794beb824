/*
 * Performs online instance activation for the option selected in the current ActivationStep.
 * performRequest fills five placeholders in the configured instance URL from the constructor
 * values and stores the server reply. processResponse reads the activation message, challenge and
 * user id from the reply, stores the user id and parses the message. A non-zero return code
 * becomes an activation error. Otherwise the content and the challenge go to the current
 * LicenseActivationStep.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.InstanceActivation;
import app.config.parser.request.CommandRequest;
import app.util.TextUtils2;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.MessageResult;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;
import com.cyvevex.dp4mobile.common.managers.activation2.LicenseActivationStep;

import java.util.Hashtable;

public class InstanceActivationTask extends ManagedTask {

    private String serialNumber;
    private String deviceCode;
    private String deviceId;
    private String serverSerial;
    private String deviceName;

    private Hashtable<String, Object> activationResult;

    /**
     * The values map to placeholders in performRequest: serialNumber to SerialNumber, deviceCode
     * to DeviceCode, deviceId to RegistrationIdentifier, serverSerial to Nonce and deviceName to
     * InitialVector.
     */
    public InstanceActivationTask(ScreenController context_, String serialNumber_, String deviceCode, String deviceId_, String serverSerial_, String deviceName_) {
        context = context_;
        serialNumber = serialNumber_;
        this.deviceCode = deviceCode;
        deviceId = deviceId_;
        serverSerial = serverSerial_;
        deviceName = deviceName_;
    }

    @Override
    protected void performRequest() throws DigipassException {
        // Get the URL and command
        InstanceActivation command = ((MultiDeviceActivation) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getInstanceActivation();
        CommandRequest request = command.getOnlineInstance().getUrl().copy();
        TextUtils2.setParameter(request, "%_SerialNumber_%", serialNumber);
        TextUtils2.setParameter(request, "%_DeviceCode_%", deviceCode);
        TextUtils2.setParameter(request, "%_RegistrationIdentifier_%", deviceId);
        TextUtils2.setParameter(request, "%_Nonce_%", serverSerial);
        TextUtils2.setParameter(request, "%_InitialVector_%", deviceName);

        activationResult = AbstractNetworkManager.getInstance().sendRequest(request, command);
    }

    @Override
    protected void processResponse() throws DigipassException {
        // Each entry falls back to null when there is no reply table, and parseMessage then
        // receives a null message.
        String activationMessage = activationResult != null ? (String) activationResult.get("INSTANCE_ACTIVATION_MESSAGE") : null;
        String challengeKey = activationResult != null ? (String) activationResult.get("CHALLENGE") : null;
        String userId = activationResult != null ? (String) activationResult.get("USERID") : null;
        // The user id is stored before the return code is checked, so it stays stored even when
        // activation fails below.
        if (!b_2.e(userId)) {
            ContextDataManager.store(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        MessageResult activationContent = CryptoEngine.parseMessage(activationMessage);
        if (activationContent.getReturnCode() != 0) {
            InstanceActivation command = ((MultiDeviceActivation) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getInstanceActivation();
            // A non-zero return code maps to an activation error of type 1 for the instance
            // command, where ChallengeResponseTask passes 0.
            throw new DigipassException(DigipassOperations.toActivationErrorByType(command, activationContent.getReturnCode(), (byte) 1));
        }
        ((LicenseActivationStep) DataManager.getInstance().getStep()).onInstanceActivated(activationContent.getContent(), challengeKey);
    }
}
