package app.config.parser.common;

import app.config.parser.view.TextValue;
import app.config.parser.request.CommandRequest;

/**
 * A list entry that opens a help page on the web.
 */
public class OnlineHelp {
    private final TextValue menuItem = new TextValue();
    private final CommandRequest url = new CommandRequest();

    public TextValue getMenuItem() {
        return menuItem;
    }

    public CommandRequest getUrl() {
        return url;
    }
}
