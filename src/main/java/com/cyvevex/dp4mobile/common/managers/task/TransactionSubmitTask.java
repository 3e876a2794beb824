package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.errors.DigipassException;
import app.config.parser.request.CommandRequest;
import app.config.parser.application.ServiceContext;
import app.root.client.core.model.screen.MessageScreen;
import app.screen.ScreenFactory;
import app.root.client.common.data.tds.TdsMessage;
import app.core.client.base.display.ScreenController;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.TdsMessageHelper;
import com.cyvevex.dp4mobile.common.managers.activation2.SdkSession;

import java.util.Hashtable;
import java.util.List;

/***
 * This class sends transaction data to the server and shows the result.
 */
public class TransactionSubmitTask extends ManagedTask
{
    private Hashtable<String, Object> response;

    private ServiceContext service;
    private String identifier;
    private String secondaryId;
    private boolean isFirstRequest;

    /**
     * First request: sends the transaction named by identifier.
     */
    public TransactionSubmitTask(ServiceContext service, ScreenController context, String identifier)
    {
        this.context = context;
        this.identifier = identifier;
        this.service = service;

        isFirstRequest = true;
    }

    /**
     * Follow-up request: sends identifier together with secondaryId through the OTP transaction
     * parameters. Note that secondaryId comes before identifier in the arguments.
     */
    public TransactionSubmitTask(ServiceContext service, ScreenController context, String secondaryId, String identifier)
    {
        this.context = context;
        this.secondaryId = secondaryId;
        this.identifier = identifier;
        this.service = service;

        isFirstRequest = false;
    }
    
    @Override
    protected void performRequest()
            throws DigipassException
    {
        // Signal that we are waiting for server reply.
        SdkSession.busy = true;

        // Build the request, depending on which constructor was used.
        CommandRequest request;
        if (isFirstRequest)
        {
            request = TdsMessageHelper.createTransactionParams(service, identifier);
        }
        else
        {
            request = TdsMessageHelper.createOtpTransactionParams(service, secondaryId, identifier);
        }
        
        AbstractNetworkManager networkManager = AbstractNetworkManager.getInstance();
        response = networkManager.sendRequest(request, service);
        
        // Nothing is handled here.
    }

    @Override
    protected void processResponse()
            throws DigipassException
    {
        // The busy flag is cleared before any check below can throw.
        SdkSession.busy = false;

        // A server response without a return code cannot be parsed.
        if (service.isServerEnabled() && StringUtils.isEmpty((String)response.get("RETCODE")))
        {
            // This is checked only when the server is enabled. Otherwise the response is read
            // without a return code.
            throw new DigipassException("CouldNotParseHTTPResponse",
                    service.getMessage("CouldNotParseHTTPResponse").getText());
        }

        @SuppressWarnings("unchecked")
        List<TdsMessage> transactionList = (List<TdsMessage>)response.get("TRANSACTIONLIST");
        
        // Were the fields expected from the server populated ?
        TdsMessageHelper.validateTdsDataFields(service, false, transactionList);

        // Neither message nor confirmation code received.
        String message = (String) response.get("MESSAGE");
        String confirmationCode = (String) response.get("CONFIRMATIONCODE");
        // With neither a message nor a confirmation code, any pending transactions are stored and
        // listed for selection. If there are none, the default screen is shown.
        if (StringUtils.isEmpty(message) && StringUtils.isEmpty(confirmationCode))
        {
            if (transactionList != null && !transactionList.isEmpty())
            {
                // Save the transaction list in our context manager. Mark as received from server.
                ContextDataManager.store(transactionList,
                    ContextDataManager.Type.TRANSACTION_LIST,
                    ContextDataManager.Origin.SERVER);

                // There are more pending transactions. Show them to user, let him select one.
                context.show(ScreenFactory.createTdsListScreen(service,
                    transactionList));
            }
            else
            {
                // The display context is registered before the default screen is shown.
                DataManager.getInstance().setContext(context);
                DataManager.getInstance().showDefaultScreen();
            }
            return;
        }

        StringBuffer msg = new StringBuffer();

        if (!StringUtils.isEmpty(message))
            msg.append(message);

        // This uses the same format as ConfirmationTask, but the ResultHostCode label comes from
        // the service context. For example, message "OK" and code "42" give "OK", a newline, the
        // label, then "42".
        if (!StringUtils.isEmpty(confirmationCode))
        {
            if (!StringUtils.isEmpty(message))
                msg.append('\n');

            msg.append(service.getMessage("ResultHostCode").getText());
            msg.append(confirmationCode);
        }

        // Remaining transactions are stored here but not listed; only the message screen is shown.
        if (transactionList != null && !transactionList.isEmpty())
        {
            // Save the transaction list in our context manager. Mark as received from server.
            ContextDataManager.store(transactionList,
                ContextDataManager.Type.TRANSACTION_LIST,
                ContextDataManager.Origin.SERVER);
        }

        // Show the message to the user.
        context.show(MessageScreen.create(msg.toString()));

        // Set whenever a message or confirmation code was returned, whatever the return code
        // value.
        SdkSession.failed = true;
    }
}
