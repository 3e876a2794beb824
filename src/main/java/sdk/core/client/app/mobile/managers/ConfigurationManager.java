/*
 * Creates the configuration service's single instance; each call to install replaces the one
 * before.
 */
package sdk.core.client.app.mobile.managers;

/**
 * The SDK's configuration service; the app installs it at start.
 */
public final class ConfigurationManager {
    private static ConfigurationManager instance;

    private ConfigurationManager() {
    }

    public static void install() {
        instance = new ConfigurationManager();
    }
}
