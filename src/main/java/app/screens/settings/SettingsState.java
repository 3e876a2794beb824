package app.screens.settings;

import app.config.parser.request.CommandRequest;
import app.config.parser.model.MessageBundle;
import app.config.parser.model.Screen;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen holding a list of message bundles and one command request, both created at construction.
 */
public class SettingsState extends Screen {
    private List<MessageBundle> screens;
    private CommandRequest command;

    public SettingsState() {
        super(false);
        screens = new ArrayList<>();
        command = new CommandRequest();
    }

    /**
     * Returns the live list; additions go straight into this state.
     */
    public List<MessageBundle> getScreens() {
        return screens;
    }

    public CommandRequest getCommand() {
        return command;
    }
}
