package app.screens.root;

import app.config.parser.model.MessageBundle;

public class RootDetectionScreen extends MessageBundle {
    private String status;

    /**
     * Status defaults to "ignore"; the error text is keyed "RootDetection".
     */
    public RootDetectionScreen() {
        super();
        status = "ignore";
        addErrorMessage("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any string, null included, is stored as given.
     */
    public void setStatus(String s) {
        this.status = s;
    }
}
