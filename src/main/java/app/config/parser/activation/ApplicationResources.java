/*
 * Base of the two activation kinds in the option list, ScreenContext and MultiDeviceActivation. It
 * gives each one an id, a password-setup text bundle, a post-activation section and a flag for
 * that section. Both sections are created with the object, and the flag is false unless set.
 */
package app.config.parser.activation;

import app.config.parser.model.MessageBundle;

/**
 * What every activation of the option list has: its id, the password setup that follows its
 * data, and what follows a successful activation.
 */
public abstract class ApplicationResources extends MessageBundle {
    private String id;
    private final ExtraActivationData extraActivation = new ExtraActivationData();
    /**
     * Present even when postActivationEnabled is false, so check the flag before acting on its
     * contents.
     */
    private final PostActivation postActivation = new PostActivation();
    private boolean postActivationEnabled;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ExtraActivationData getExtraActivation() {
        return extraActivation;
    }

    public PostActivation getPostActivation() {
        return postActivation;
    }

    public void setPostActivationEnabled(boolean postActivationEnabled) {
        this.postActivationEnabled = postActivationEnabled;
    }

    /**
     * Whether a result (a code, or a request to the server) follows the activation.
     */
    public boolean isPostActivationEnabled() {
        return postActivationEnabled;
    }
}
