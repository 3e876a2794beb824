package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.errors.DigipassException;
import app.config.parser.request.CommandRequest;
import app.config.parser.application.ServiceContext;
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
 * This class loads a transaction list from the server.
 */
public class TransactionListLoader extends ManagedTask
{
    private Hashtable<String, Object> response;

    private ServiceContext service;
    private String identifier;
    
    /**
     * Both contexts are kept: service builds and validates the request, and context shows the
     * resulting screens.
     */
    public TransactionListLoader(ServiceContext service, ScreenController context, String identifier)
    {
        this.context = context;
        this.identifier = identifier;
        this.service = service;
    }
    
    @Override
    protected void performRequest()
            throws DigipassException
    {
        // The loading flag is cleared before the request is sent.
        SdkSession.loading = false;

        // identifier goes into the OTP parameters of the list request.
        CommandRequest request = TdsMessageHelper.createOtpParams(service, identifier);

        response = AbstractNetworkManager.getInstance().sendRequest(request, service);

        // Nothing is handled here.
    }

    @Override
    protected void processResponse()
            throws DigipassException
    {
        // A server response without a return code cannot be parsed.
        if (service.isServerEnabled() && StringUtils.isEmpty((String)response.get("RETCODE")))
        {
            // This is raised only when the server is enabled. Otherwise a missing RETCODE is
            // accepted and parsing continues.
            throw new DigipassException("CouldNotParseHTTPResponse",
                    service.getMessage("CouldNotParseHTTPResponse").getText());
        }

        @SuppressWarnings("unchecked")
        List<TdsMessage> transactionList = (List<TdsMessage>)response.get("TRANSACTIONLIST");

        // Were the fields expected from the server populated ?
        TdsMessageHelper.validateTdsDataFields(service, true, transactionList);

        // Save the transaction list in our context manager. Mark as received from server.
        ContextDataManager.store(transactionList,
            ContextDataManager.Type.TRANSACTION_LIST,
            ContextDataManager.Origin.SERVER);

        // With exactly one entry, it is selected without showing the list, and the previous
        // selection is removed before the new one is stored. An empty list goes to the else branch
        // and shows the list screen with no entries.
        if (transactionList.size() == 1)
        {
            // There is only one transaction in the list. Let's select it for the user.
            TdsMessage currentTransaction = transactionList.get(0);
            // Purge any previously selected transaction
            ContextDataManager.remove(ContextDataManager.Type.SELECTED_TRANSACTION);
            // Save the transaction we are going to use here
            ContextDataManager.store(currentTransaction, ContextDataManager.Type.SELECTED_TRANSACTION);
            // Store in state
            ((SdkSession)DataManager.getInstance().getStep()).selectTransaction(currentTransaction);
        }
        else
        {
            // Move to the next step, ready to show the transaction list to the user.
            context.show(ScreenFactory.createTdsListScreen(service, transactionList));
        }
    }
}
