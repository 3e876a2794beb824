/*
 * Sets its base class's manager instance and, on refresh, supplies a push identifier to
 * notifyAccounts. The identifier is a random UUID made on the first refresh and kept under id in
 * the private push preferences, so later refreshes reuse it.
 */
package sdk.core.client.app.mobile.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;

import java.util.UUID;

/**
 * The platform notification manager. The device's push identifier is the one this install got
 * from the push service; a refresh registers it for every instance that has another one.
 */
public final class NotificationManager extends AbstractNotificationManager {
    private final Context context;

    private NotificationManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new NotificationManager(context.getApplicationContext());
    }

    @Override
    protected void doRefresh() {
        SharedPreferences preferences = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String pushId = preferences.getString("id", null);
        if (pushId == null) {
            pushId = UUID.randomUUID().toString();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so an immediate later refresh reads the same id.
            preferences.edit().putString("id", pushId).apply();
        }
        notifyAccounts(pushId);
    }
}
