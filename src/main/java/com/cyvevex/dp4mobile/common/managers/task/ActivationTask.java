package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.content.config.activation.ActivationPrompt;
import app.core.client.base.content.config.activation.RegistrationCommand;
import app.config.parser.activation.ScreenContext;
import app.config.parser.request.CommandRequest;
import app.screen.ConfigFlags;
import app.screen.ScreenFactory;
import app.core.client.common.util.PasswordPolicy;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DataException;
import app.core.client.base.errors.DigipassException;
import app.core.engine.digipass.results.ReturnCodeResult;
import app.core.security.crypto.keys.EncryptionKey;
import com.cyvevex.digipass.sdk.utils.utilities.b_2;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DigipassOperations;
import com.cyvevex.dp4mobile.common.managers.activation.ActivationRequests;
import com.cyvevex.dp4mobile.common.managers.activation.PlainActivationRequests;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationPinStep;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

import java.util.Hashtable;

/**
 * Sends the registration request for the selected activation option. From the server's activation
 * data it then picks the retry screen, a PIN request, or the user ID screen.
 */
public class ActivationTask extends ManagedTask {

    EncryptionKey encryptionKey;
    Hashtable<String, Object> result;
    private String serialNumber;
    private String activationCode;
    private String key;

    /**
     * Arguments are stored by position: deviceId_ as serialNumber, serverSerial_ as
     * activationCode, deviceName_ as key.
     */
    public ActivationTask(ScreenController context_, String deviceId_, String serverSerial_, String deviceName_) {
        context = context_;
        serialNumber = deviceId_;
        activationCode = serverSerial_;
        key = deviceName_;
    }

    @Override
    protected void performRequest() throws DigipassException {
        // The current state must be an ActivationStep whose selected option is a ScreenContext.
        // Otherwise the cast fails and onError shows a blocking unexpected-error dialog.
        RegistrationCommand command = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getCurrentState()).selectedOption).getRegistrationCommand();
        // The flag must read the same in processResponse, because encryptionKey is only set in
        // this branch and the encrypted completion needs it.
        if (ConfigFlags.isEncryptedActivationEnabled()) {
            encryptionKey = ActivationRequests.parseServerResponse(key);
            CommandRequest request = ActivationRequests.buildRegistrationRequestWithMode(serialNumber, activationCode, encryptionKey, DataManager.getInstance().getSession().getMode());
            result = AbstractNetworkManager.getInstance().sendRequest(request, command);
        } else {
            CommandRequest request = PlainActivationRequests.buildRequest(serialNumber, activationCode, key);
            result = AbstractNetworkManager.getInstance().sendRequest(request, command);
        }
    }

    @Override
    protected void processResponse() throws DigipassException {
        if (ConfigFlags.isEncryptedActivationEnabled()) {
            ActivationRequests.completeActivation(result, serialNumber, encryptionKey, DataManager.getInstance().getSession().getMode());
        } else {
            PlainActivationRequests.completeActivation(result, serialNumber);
        }

        RegistrationCommand command = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getCurrentState()).selectedOption).getRegistrationCommand();
        ActivationPrompt prompt = ((ScreenContext) ((ActivationStep) DataManager.getInstance().getCurrentState()).selectedOption).getActivationPrompt();

        try {
            // check either if a PIN code is needed or if the username SHALL to be requested
            String activationMessage = (String) ContextDataManager.get(ContextDataManager.Type.FULL_ACTIVATION_DATA, ContextDataManager.Origin.SERVER);
            String userId = (String) ContextDataManager.get(ContextDataManager.Type.USER_ID, ContextDataManager.Origin.SERVER);
            PasswordPolicy policy = new PasswordPolicy(activationMessage);
            boolean usernameEnabled = ConfigFlags.isUsernameEnabled();
            boolean blankUserId = b_2.e(userId);
            // True only when the configuration makes the user ID optional and b_2.e holds for the
            // server's user ID.
            boolean noUserIdNeeded = ConfigManager.getInstance().getActivationConfig().isUserIdOptional() && blankUserId;
            // check if userId is needed
            if (policy.isPasswordProvided() && usernameEnabled && !noUserIdNeeded) {
                context.show(ScreenFactory.createRetryScreen(prompt, userId, policy.isPasswordProvided(), policy.getPasswordFormat()));
            } else if (!policy.isPasswordProvided() && !noUserIdNeeded) {
                // Do not set the username yet. Just request the PIN.
                ActivationPinStep status = (ActivationPinStep) DataManager.getInstance().getCurrentState();
                // The current state must be an ActivationPinStep here.
                status.requestPin();
            } else {
                context.show(ScreenFactory.createUserIdScreen((ScreenContext) ((ActivationStep) DataManager.getInstance().getCurrentState()).selectedOption, userId, policy.isPasswordProvided(), policy.getPasswordFormat(), noUserIdNeeded));
            }
        } catch (DataException e) {

            // A DataException from reading the activation data becomes the command's error message
            // for its code.
            throw new DigipassException(DigipassOperations.getErrorMessage(command, new ReturnCodeResult(e.code), 0), e);
        }
    }

}
