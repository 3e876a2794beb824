/*
 * Stand-in for the biometric sensor (a device that can't be had here): a dialog whose entries
 * answer as the sensor would, a match, no match, cancel, or the password fallback when allowed.
 */
package app.device.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public final class ActivationService {
    /** The sensor's code for a face or finger that does not match. */
    public static final int NO_MATCH = -5212;

    private ActivationService() {
    }

    public static boolean isAvailable(Context context) throws ActivationException {
        return true;
    }

    public static boolean isEnrolled(Context context) throws ActivationException {
        return true;
    }

    public static void start(final ActivationListener listener, final Activity activity,
            final ActivationRequests.Request request) throws ActivationException {
        if (activity == null) {
            throw new ActivationException("No screen to show the prompt on");
        }
        activity.runOnUiThread(() -> {
            String[] answers = request.fallbackAllowed
                    ? new String[] {"Match", "No match", String.valueOf(request.cancelText), String.valueOf(request.fallbackText)}
                    : new String[] {"Match", "No match", String.valueOf(request.cancelText)};
            new AlertDialog.Builder(activity)
                    .setTitle(request.description)
                    .setItems(answers, (dialog, which) -> {
                        if (which == 0) {
                            listener.onComplete();
                        } else if (which == 1) {
                            listener.onError(NO_MATCH, "Authentication failed.");
                        } else if (which == 2) {
                            listener.onTimeout();
                        } else {
                            listener.onAborted();
                        }
                    })
                    .setOnCancelListener(dialog -> listener.onTimeout())
                    .show();
        });
    }
}
