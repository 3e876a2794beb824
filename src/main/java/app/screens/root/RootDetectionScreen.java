/*
 * Holds the error text for a rooted or jailbroken device and a replaceable policy string;
 * setPolicy stores any value, null included, without comparing it to the starting "ignore".
 */
package app.screens.root;

import app.config.parser.model.MessageBundle;

public class RootDetectionScreen extends MessageBundle {
    private String policy;

    /**
     * Policy defaults to "ignore"; the error text is keyed "RootDetection".
     */
    public RootDetectionScreen() {
        super();
        policy = "ignore";
        addErrorMessage("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }
}
