/*
 * Creates the licence service's single instance, which holds a context; another call to install
 * replaces it.
 */
package sdk.core.client.app.mobile.managers;

import android.content.Context;

/**
 * The SDK's licence service, bound to the application; the app installs it at start.
 */
public final class LicenseManager {
    private static LicenseManager instance;
    private final Context context;

    private LicenseManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        // The application context is kept rather than the one passed in, so an activity given here
        // is not held for the life of the service.
        instance = new LicenseManager(context.getApplicationContext());
    }
}
