/*
 * Keeps an ordered list of message bundles, empty at first, and one registration request. The
 * getters return these same objects, so callers fill the list and configure the request in place
 * rather than replacing them.
 */
package app.screens.settings;

import app.config.parser.request.CommandRequest;
import app.config.parser.model.MessageBundle;
import app.config.parser.model.Screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications: their actions and the registration request, both created at construction.
 */
public class SettingsState extends Screen {
    private List<MessageBundle> screens;
    private CommandRequest registrationRequest;

    public SettingsState() {
        super(false);
        screens = new ArrayList<>();
        registrationRequest = new CommandRequest();
    }

    public List<MessageBundle> getScreens() {
        return screens;
    }

    public CommandRequest getRegistrationRequest() {
        return registrationRequest;
    }
}
