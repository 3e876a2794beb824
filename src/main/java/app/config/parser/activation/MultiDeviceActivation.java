/*
 * An option-list activation in two steps, licence then instance, each held in its own object
 * created with this one; the id and post-activation settings come from ApplicationResources.
 */
package app.config.parser.activation;

/**
 * A multi-device activation: licence, then instance.
 */
public class MultiDeviceActivation extends ApplicationResources {
    private final LicenseActivation licenseActivation = new LicenseActivation();
    private final InstanceActivation instanceActivation = new InstanceActivation();

    public LicenseActivation getLicenseActivation() {
        return licenseActivation;
    }

    public InstanceActivation getInstanceActivation() {
        return instanceActivation;
    }
}
