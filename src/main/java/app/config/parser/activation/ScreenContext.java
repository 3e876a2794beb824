/*
 * A standard option-list activation: ApplicationResources plus one ActivationData created with it
 * and never replaced.
 */
package app.config.parser.activation;

/**
 * A standard activation offered in the activation option list.
 */
public class ScreenContext extends ApplicationResources {
    private final ActivationData activationData = new ActivationData();

    public ActivationData getActivationData() {
        return activationData;
    }
}
