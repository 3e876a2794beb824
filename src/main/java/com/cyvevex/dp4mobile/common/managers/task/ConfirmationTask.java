/*
 * Sends a command request through the shared network manager and shows the reply's MESSAGE and
 * CONFIRMATIONCODE together as one text on a message screen. performRequest fills the message and
 * confirmationCode fields and processResponse reads them, so processResponse depends on
 * performRequest having run first. When neither value is present, it resets the current step and
 * shows the default screen instead.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.errors.DigipassException;
import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;
import app.root.client.core.model.screen.MessageScreen;
import app.core.client.base.display.ScreenController;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

import java.util.Hashtable;

public class ConfirmationTask extends ManagedTask
{
    private CommandRequest request;
    private MessageBundle errorCodes;
    private String message;
    private String confirmationCode;

    public ConfirmationTask(ScreenController context, MessageBundle errorCodes, CommandRequest request)
    {
        // The errorCodes bundle has two uses: it goes with the request to the network manager, and
        // it supplies the "ResultHostCode" label in processResponse.
        this.context = context;
        this.errorCodes = errorCodes;
        this.request = request;
    }

    @Override
    protected void performRequest()
            throws DigipassException
    {
        AbstractNetworkManager networkManager = AbstractNetworkManager.getInstance();

        Hashtable<String, Object> response = networkManager.sendRequest(request, errorCodes);

        // A null response leaves both fields unset, and processResponse then falls through to the
        // default screen.
        if (response != null)
        {
                  message = (String) response.get("MESSAGE");
                  confirmationCode = (String) response.get("CONFIRMATIONCODE");
        }
    }

    @Override
    protected void processResponse()
    {
          StringBuffer msg = new StringBuffer();
          if (!StringUtils.isEmpty(message))
                    msg.append(message);

          // For example, message "Done" and code "1234" give "Done", a newline, the ResultHostCode
          // text, then "1234". A code with no message has no leading newline.
          if (!StringUtils.isEmpty(confirmationCode))
          {
                    if (!StringUtils.isEmpty(message))
                              msg.append('\n');

                    msg.append(errorCodes.getMessage("ResultHostCode").getText());
                    msg.append(confirmationCode);
          }

          if (!StringUtils.isEmpty(msg.toString()))
          {
                    context.show(MessageScreen.create(msg.toString()));
          }
          else
          {
                    DataManager.getInstance().getStep().resetState();
                    DataManager.getInstance().showDefaultScreen();
          }
     }

}
