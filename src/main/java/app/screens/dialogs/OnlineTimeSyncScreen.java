/*
 * Holds the waiting text for fetching server time, plus one CommandRequest created with the
 * screen; getSyncRequest returns that same object, so callers configure it in place.
 */
package app.screens.dialogs;

import app.config.parser.request.CommandRequest;
import app.config.parser.model.MessageBundle;

public class OnlineTimeSyncScreen extends MessageBundle {
    private CommandRequest syncRequest;

    public OnlineTimeSyncScreen() {
        super("Online time synchronization", "Online time synchronization");
        addText("GetServerTimeWaitMessage", "Retrieving synchronization data, please wait...");
        syncRequest = new CommandRequest();
    }

    public CommandRequest getSyncRequest() {
        return syncRequest;

    }


}
