package app.config.parser.activation;

import app.config.parser.model.MessageBundle;

/**
 * A multi-device activation: licence, then instance.
 */
public class MultiDeviceActivation extends MessageBundle {
    private String id;
    private final LicenseActivation licenseActivation = new LicenseActivation();
    private final InstanceActivation instanceActivation = new InstanceActivation();
    private final ExtraActivationData extraActivation = new ExtraActivationData();
    private final PostActivation postActivation = new PostActivation();
    private boolean postActivationEnabled;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LicenseActivation getLicenseActivation() {
        return licenseActivation;
    }

    public InstanceActivation getInstanceActivation() {
        return instanceActivation;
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
