/*
 * Fetches secure-channel details for a transaction and hands them to a new TransactionHandler.
 * performRequest fills the serial number and challenge into the action's details URL and stores
 * the reply. processResponse saves the secure-channel message and the challenge in
 * ContextDataManager, then makes the handler the current step and runs it with 17. Errors first
 * reset DataManager to its default screen, then go through ManagedTask's error dialogs.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.config.parser.request.CommandRequest;
import app.config.parser.application.SecureChannelAction;
import app.util.TextUtils2;
import app.core.client.base.display.ScreenController;
import app.core.client.base.errors.DigipassException;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.activation2.TransactionHandler;

import java.util.Hashtable;

public class SecureChannelTask extends ManagedTask {

    private String serialNumber;
    private String challenge;
    private SecureChannelAction request;
    private Hashtable<String, Object> response;

    public SecureChannelTask(ScreenController context_, SecureChannelAction request_, String serialNumber_, String challenge_) {
        context = context_;
        request = request_;
        serialNumber = serialNumber_;
        challenge = challenge_;
    }

    @Override
    protected void performRequest() throws DigipassException {
        CommandRequest command = request.getDetailsUrl().copy();
        TextUtils2.setParameter(command, "%_SerialNumber_%", serialNumber);
        TextUtils2.setParameter(command, "%_Challenge_%", challenge);

        // The action is passed to sendRequest along with the filled request, as the other tasks
        // pass their config objects.
        response = AbstractNetworkManager.getInstance().sendRequest(command, request);
    }

    /**
     * The flow ends without its details: the start screen shows under the error.
     */
    @Override
    protected void onError(Throwable e) {
        DataManager.getInstance().showDefaultScreen();
        super.onError(e);
    }

    @Override
    protected void processResponse() throws DigipassException {
        // Both values are stored with server origin before the handler is created, so they are in
        // place when requestDetails and processServerResponse run.
        ContextDataManager.store((String) response.get("SECURE_CHANNEL_MESSAGE"), ContextDataManager.Type.SECURE_CHANNEL_MESSAGE, ContextDataManager.Origin.SERVER);
        ContextDataManager.store(challenge, ContextDataManager.Type.CHALLENGE_KEY, ContextDataManager.Origin.SERVER);

        final TransactionHandler transactionHandler = new TransactionHandler(context, request);
        transactionHandler.requestDetails();
        // The handler becomes DataManager's step after requestDetails and before
        // processServerResponse(17).
        DataManager.getInstance().setStep(transactionHandler);
        transactionHandler.processServerResponse(17);
    }
}
