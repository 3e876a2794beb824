package app.config.parser.activation;

import app.config.parser.view.TextValue;

/**
 * A standard activation offered in the activation option list.
 */
public class ScreenContext {
    private String id;
    private final TextValue menuItem = new TextValue();
    private final ActivationData activationData = new ActivationData();
    private final ExtraActivationData extraActivation = new ExtraActivationData();
    private final PostActivation postActivation = new PostActivation();
    private boolean postActivationEnabled;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public TextValue getMenuItem() {
        return menuItem;
    }

    public ActivationData getActivationData() {
        return activationData;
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
}
