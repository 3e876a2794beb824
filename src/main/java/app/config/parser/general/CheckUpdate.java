/*
 * Holds the update check's texts, two switches and two requests. The request fields are made once
 * and the getters return those same objects, so they are filled in place. The two switches reach
 * readers under other names: mandatory through isUpdateCheckRequired and updateRequestEnabled
 * through isInAppUpdatePromptEnabled.
 */
package app.config.parser.general;

import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;

/**
 * The update check at start and the request that fetches the update.
 */
public class CheckUpdate extends MessageBundle {
    /**
     * False until set, so by default the answer of the check is not required.
     */
    private boolean mandatory;
    private final CommandRequest request = new CommandRequest();
    private final CommandRequest updateRequest = new CommandRequest();
    private boolean updateRequestEnabled;

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    /**
     * Whether the app may not start without the answer of the update check.
     */
    public boolean isUpdateCheckRequired() {
        return mandatory;
    }

    public CommandRequest getRequest() {
        return request;
    }

    public CommandRequest getUpdateRequest() {
        return updateRequest;
    }

    public void setUpdateRequestEnabled(boolean updateRequestEnabled) {
        this.updateRequestEnabled = updateRequestEnabled;
    }

    /**
     * Whether the app offers to open the update itself.
     */
    public boolean isInAppUpdatePromptEnabled() {
        return updateRequestEnabled;
    }
}
