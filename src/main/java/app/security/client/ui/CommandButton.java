package app.security.client.ui;

import android.content.Context;
import android.widget.Button;

/**
 * A button that runs one command of the current screen.
 */
public class CommandButton extends Button {
    private final int commandId;

    public CommandButton(Context context, int commandId) {
        super(context);
        this.commandId = commandId;
    }

    public int getCommandId() {
        return commandId;
    }
}
