/*
 * Offline sync dialog with a single text asking the user to enter the server time.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class OfflineTimeSyncScreen extends MessageBundle {
    public OfflineTimeSyncScreen() {
        super("Offline time synchronization", "Offline time synchronization");
        addText("ServerTime", "Please enter the server time.");
    }
}
