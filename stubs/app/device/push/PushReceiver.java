/*
 * Stand-in for the push service (a host that can't be had here): a message it delivers arrives
 * as a broadcast with the text under "message"; the app reads it (processNotification) and opens
 * on what it names.
 */
package app.device.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvevex.digipass.mobile.android.core.DPMobileActivity;
import com.cyvevex.dp4mobile.common.managers.AbstractNotificationManager;

public class PushReceiver extends BroadcastReceiver {
    public static final String MESSAGE = "app.device.push.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        AbstractNotificationManager.processNotification(intent.getStringExtra("message"), true, false);
        context.startActivity(new Intent(context, DPMobileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
