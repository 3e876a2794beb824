package app.screens.dialogs;

import app.config.parser.ConfigNode;
import app.config.parser.request.CommandRequest;
import app.config.parser.view.TextValue;

/**
 * Config node with a single text value named "Reactivation", created once, and the
 * reactivation request read from the profile.
 */
public class ReactivationProvider implements ConfigNode {
    private TextValue reactivation;
    private final CommandRequest request = new CommandRequest();

    public ReactivationProvider() {
        reactivation = new TextValue("Reactivation");
    }

    public TextValue getReactivation() {
        return reactivation;
    }

    public CommandRequest getRequest() {
        return request;
    }
}
