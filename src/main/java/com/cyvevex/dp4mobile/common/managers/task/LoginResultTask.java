/*
 * Sends a login command and acts on the RETCODE in the reply. Both methods cast the data manager's
 * current step to ActivationStep and use its selected option's PostActivation: as the message
 * source for the request, and for error text and settings afterwards. A code of "0" marks the
 * device session authenticated, backs up storage and finishes the step. It then either shows the
 * server message in a dialog or shows the default screen. Any other code, or none, shows the
 * server message, or throws when there is no message.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.errors.DigipassException;
import app.config.parser.activation.PostActivation;
import app.config.parser.request.CommandRequest;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.display.ScreenController;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.AbstractStorageManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;
import com.cyvevex.dp4mobile.common.managers.DeviceSession;
import com.cyvevex.dp4mobile.common.managers.activation2.ActivationStep;

import java.util.Hashtable;

public class LoginResultTask extends ManagedTask
{
    private CommandRequest request;
    /**
     * Holds the reply between performRequest and processResponse. It stays null when the network
     * manager returns nothing.
     */
    private Hashtable<String, Object> response;

    public LoginResultTask(ScreenController context, CommandRequest request)
    {
        this.context = context;
        
        this.request = request;
    }

    @Override
    protected void performRequest()
            throws DigipassException
    {
        AbstractNetworkManager networkManager = AbstractNetworkManager.getInstance();
        PostActivation challengeContext = ((ActivationStep) DataManager.getInstance().getStep()).selectedOption.getPostActivation();
        response = networkManager.sendRequest(request, challengeContext);
        
        if (isCancelled())
        {
            return;
        }
    }

    @Override
    protected void processResponse()
            throws DigipassException
    {
        ActivationStep step = (ActivationStep) DataManager.getInstance().getStep();
        PostActivation ctx = step.selectedOption.getPostActivation();

        String returnCode = null;
        if (response != null)
            returnCode = (String) response.get("RETCODE");
        String message = null;
        if (response != null)
            message = (String) response.get("MESSAGE");

        // A missing RETCODE fails the same way as any non-"0" code. For example, code "5" with
        // message "Wrong PIN" shows that text in a dialog and leaves the session unauthenticated.
        if (returnCode == null || !"0".equals(returnCode))
        {
            if (message == null)
                throw new DigipassException("CouldNotParseHTTPResponse",
                        ctx.getMessage("CouldNotParseHTTPResponse").getText());

            context.show(DialogFactory.createMessageDialog(message));
            return;
        }
        else
        {
            DeviceSession.getDevice().setAuthenticated(true);

            AbstractStorageManager.getInstance().backupStorage();
            
            step.finish();
            // The message is shown only when the online post-activation setting asks for display
            // on success and the message is not empty. Only this branch marks the step locked and
            // skips the default screen.
            boolean hasTimeSync = ctx.getOnlinePostActivation().isDisplayMessageOnSuccess();
            if (!StringUtils.isEmpty(message) && hasTimeSync)
            {
                // Display message in pop-up 'screen'.
                context.show(DialogFactory.createMessageDialog(message));
                step.locked = true;
            }
            else
            {
                // Gives this task's screen controller to the data manager before asking it for the
                // default screen.
                DataManager.getInstance().setContext(context);
                DataManager.getInstance().showDefaultScreen();
            }
            
            return;
        }

    }
}
