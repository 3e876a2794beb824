/*
 * Holds the online post-activation request and two flags about its outcome, both false unless set.
 * The request is created with the object and filled in place through getUrl, never replaced.
 */
package app.config.parser.activation;

import app.config.parser.request.CommandRequest;

/**
 * Online post-activation: the request sent once the instance exists.
 */
public class OnlinePostActivation {
    private boolean destroyOnFailure;
    private boolean displayMessageOnSuccess;
    /**
     * Never null; unlike the requests in SecureChannelAction, it cannot be swapped for another
     * object.
     */
    private final CommandRequest url = new CommandRequest();

    public void setDestroyOnFailure(boolean destroyOnFailure) {
        this.destroyOnFailure = destroyOnFailure;
    }

    public void setDisplayMessageOnSuccess(boolean displayMessageOnSuccess) {
        this.displayMessageOnSuccess = displayMessageOnSuccess;
    }

    public CommandRequest getUrl() {
        return url;
    }

    public boolean isDisplayMessageOnSuccess() {
        return displayMessageOnSuccess;
    }
}
