/*
 * Creates the logging service's single instance; a repeated install replaces it.
 */
package sdk.core.client.app.mobile.managers;

/**
 * The SDK's logging service; the app installs it at start.
 */
public final class LoggingManager {
    private static LoggingManager instance;

    private LoggingManager() {
    }

    public static void install() {
        instance = new LoggingManager();
    }
}
