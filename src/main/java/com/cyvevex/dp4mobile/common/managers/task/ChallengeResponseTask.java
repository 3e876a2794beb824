/*
 * Performs license activation for the option selected in the current ActivationStep.
 * performRequest derives LicenseParams from the device id, keeps them in key, and sends a license
 * registration request. processResponse decrypts the reply with that same key, so the two must run
 * in order on one instance. A parsed message with a non-zero return code becomes an activation
 * error. Otherwise a server user id is stored and the content is handed to the current
 * LicenseActivationStep.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.config.parser.activation.MultiDeviceActivation;
import app.config.parser.activation.LicenseActivation;
import app.config.parser.request.CommandRequest;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import app.core.engine.digipass.CryptoEngine;
import app.core.engine.digipass.results.MessageResult;
import app.core.dsapp.api.data.LicenseParams;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationRequests;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;
import com.cyvevex.dp4mobile.common.managers.activation2.LicenseActivationStep;

import java.util.Hashtable;

public class ChallengeResponseTask extends ManagedTask {

    private String serialNumber;
    private String serverSerial;
    private String deviceId;
    LicenseParams key;

    Hashtable<String, Object> result;
    private String responseData;

    /**
     * keyString is stored as deviceId and is the input to generateRegistrationParameters.
     */
    public ChallengeResponseTask(ScreenController context_, String serialNumber_, String serverSerial_, String keyString) {
        context = context_;
        serialNumber = serialNumber_;
        serverSerial = serverSerial_;
        deviceId = keyString;
    }

    @Override
    protected void performRequest() throws DigipassException {
        // Get the command
        LicenseActivation command = ((MultiDeviceActivation) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getLicenseActivation();

        // The generated parameters go into the request and also into the key field used later for
        // decryption.
        key = ActivationRequests.generateRegistrationParameters(deviceId);

        CommandRequest request = ActivationRequests.buildLicenseRegistrationRequest(serialNumber, serverSerial, key);

        result = AbstractNetworkManager.getInstance().sendRequest(request, command);
    }

    @Override
    protected void processResponse() throws DigipassException {
        responseData = ActivationRequests.decryptLicenseActivationMessage(result, serialNumber, key);
        MessageResult decryptedMessage = CryptoEngine.parseMessage(responseData);
        // Any non-zero return code maps to an activation error of type 0 for the license command,
        // where InstanceActivationTask passes 1. The current step must be an ActivationStep whose
        // selectedOption is a MultiDeviceActivation.
        if (decryptedMessage.getReturnCode() != 0) {
            LicenseActivation command = ((MultiDeviceActivation) ((ActivationStep) DataManager.getInstance().getStep()).selectedOption).getLicenseActivation();
            throw new DigipassException(DigipassOperations.toActivationErrorByType(command, decryptedMessage.getReturnCode(), (byte) 0));
        }
        String userId = (String) result.get("USERID");
        // The user id is stored with server origin only when b_2.e does not hold for it; otherwise
        // nothing is stored. The current step must be a LicenseActivationStep for the handoff that
        // follows.
        if (!b_2.e(userId)) {
            ContextDataManager.store(userId, ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
        }
        ((LicenseActivationStep) DataManager.getInstance().getStep()).onLicenseActivated(decryptedMessage.getContent());
    }
}
