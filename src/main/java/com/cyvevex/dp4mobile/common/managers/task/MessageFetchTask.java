/*
 * Sends the sync request that is configured on the online time-sync screen and shows any MESSAGE
 * from the reply in a dialog. The message field is filled in performRequest and read in
 * processResponse. An empty message shows nothing.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.errors.DigipassException;
import app.config.parser.request.CommandRequest;
import app.screens.dialogs.OnlineTimeSyncScreen;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.display.ScreenController;
import com.cyvevex.digipass.sdk.utils.utilities.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractNetworkManager;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;

import java.util.Hashtable;

/***
 * Fetches a possible message from the server and shows it.
 */
public class MessageFetchTask extends ManagedTask
{
          /**
           * Package-private. It stays null until performRequest has stored the reply's MESSAGE.
           */
          String message;

          public MessageFetchTask(ScreenController context)
          {
                    this.context = context;
          }

          @Override
          protected void performRequest()
                    throws DigipassException
          {
                    // Get the time sync screen
                    OnlineTimeSyncScreen syncScreen = ConfigManager.getContext().getSettings().getOnlineTimeScreen();
                    // Get the request defined there.
                    CommandRequest synchronizeRequest = syncScreen.getSyncRequest();

                    AbstractNetworkManager networkManager = AbstractNetworkManager.getInstance();

                    // The sync screen itself is passed as the message source that goes with the
                    // request.
                    Hashtable<String, Object> response = networkManager.sendRequest(synchronizeRequest, syncScreen);

                    message = (String) response.get("MESSAGE");
          }

          @Override
          protected void processResponse()
          {
                    if (!StringUtils.isEmpty(message))
                    {
                              context.show(DialogFactory.createMessageDialog(message));
                    }
          }
}
