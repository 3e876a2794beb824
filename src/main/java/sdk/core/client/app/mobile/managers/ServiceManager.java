/*
 * Creates the service registry's single instance, bound to the application context; another call
 * to install replaces it.
 */
package sdk.core.client.app.mobile.managers;

import android.content.Context;

/**
 * The SDK's service registry, bound to the application; the app installs it at start.
 */
public final class ServiceManager {
    private static ServiceManager instance;
    private final Context context;

    private ServiceManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new ServiceManager(context.getApplicationContext());
    }
}
