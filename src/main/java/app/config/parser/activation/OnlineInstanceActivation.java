/*
 * Wraps the server request of the online instance step; the request exists from construction and
 * is filled in place through getUrl.
 */
package app.config.parser.activation;

import app.config.parser.request.CommandRequest;

/**
 * Online instance activation of a multi-device instance.
 */
public class OnlineInstanceActivation {
    private final CommandRequest url = new CommandRequest();

    public CommandRequest getUrl() {
        return url;
    }
}
