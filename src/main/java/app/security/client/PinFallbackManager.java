package app.security.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.AbstractPinFallbackManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The password typed in place of the biometric sensor: a dialog on the current screen with a
 * masked field, OK and Cancel. The flow that asks waits for the answer on its worker thread.
 */
public class PinFallbackManager extends AbstractPinFallbackManager {

    public static void install() {
        instance = new PinFallbackManager();
    }

    /**
     * 0 and the password typed on OK; 2 on Cancel.
     */
    @Override
    public Map.Entry<Integer, String> resolvePinFallback(final String message, final String cancelText, final String okText) {
        final Activity activity = DPMobileApplication.getCurrentActivity();
        final CountDownLatch answered = new CountDownLatch(1);
        final Map.Entry<Integer, String>[] result = new Map.Entry[] {new AbstractMap.SimpleEntry<>(2, null)};
        activity.runOnUiThread(() -> {
            final EditText pin = new EditText(activity);
            pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new AlertDialog.Builder(activity).setMessage(message).setView(pin)
                    .setPositiveButton(okText, (dialog, which) -> {
                        result[0] = new AbstractMap.SimpleEntry<>(0, pin.getText().toString());
                        answered.countDown();
                    })
                    .setNegativeButton(cancelText, (dialog, which) -> answered.countDown())
                    .setOnCancelListener(dialog -> answered.countDown())
                    .show();
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
