/*
 * Gives a help bundle a request, made once with the object, that getUrl returns for filling in
 * place.
 */
package app.config.parser.common;

import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;

/**
 * A list entry that opens a help page on the web.
 */
public class OnlineHelp extends MessageBundle {
    private final CommandRequest url = new CommandRequest();

    public CommandRequest getUrl() {
        return url;
    }
}
