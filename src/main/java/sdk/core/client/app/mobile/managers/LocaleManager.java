/*
 * Creates the locale service's single instance; a repeated install replaces it.
 */
package sdk.core.client.app.mobile.managers;

/**
 * The SDK's locale service; the app installs it at start.
 */
public final class LocaleManager {
    private static LocaleManager instance;

    private LocaleManager() {
    }

    public static void install() {
        instance = new LocaleManager();
    }
}
