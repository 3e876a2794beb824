package com.cyvevex.digipass.mobile.android.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import sdk.core.client.app.mobile.listeners.errors.ErrorListener;
import sdk.core.common.base.exceptions.SdkException;

/**
 * Listener reporting errors to the user
 */
public class ErrorReporter implements ErrorListener {

    /**
     * Used to ignore a pojo
     * @param ignored the pojo being ignored
     * @param reason a reason for an understable code
     */
    public static void ignore(Object ignored, String reason) { }

    /**
     * Shows an error then aborts
     * @param throwable the error to show to the user
     */
    static public void showError(final Throwable throwable) {
        // The dialog is built on the UI thread of the current activity, which must already be set.
        DPMobileApplication.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            DPMobileApplication.getCurrentActivity());

                    builder.setMessage(buildErrorMessage(throwable));

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling rethrows the original error from the UI thread as an
                            // uncaught Error.
                            throw new Error(throwable);
                        }
                    });
                    builder.show();
                } catch (Throwable throwable2) {
                    // ensures the error is not propagated any more, but logs both
                    Log.e("ErrorReporter", buildErrorMessage(throwable), throwable2);
                }
            }
        });
    }

    /**
     * Generates a (hopefully) meaningful error message from the error object
     * @param throwable the error
     * @return a string with the error message
     */
    static public String buildErrorMessage(Throwable throwable) {
        // Walks the cause chain, one paragraph per level. An IOException "x" wrapped in
        // SdkException "Unable to read static properties file" gives "Unable to read static
        // properties file\n\nAn unexpected error occurred: java.io.IOException - x". The argument
        // must not be null, since it reaches getClass().
        StringBuffer result = new StringBuffer();
        boolean first = true;
        do {
            StringBuffer message = new StringBuffer();
            // An SdkException contributes only its message. Other types add their class name, plus
            // the message when it is non-empty.
            if (throwable instanceof SdkException) {
                SdkException exception = (SdkException) throwable;
                message.append(exception.getMessage());
                throwable = exception.getCause();
            } else {
                message.append("An unexpected error occurred: ");
                // unknown exception
                message.append(throwable.getClass().getName());
                if (!TextUtils.isEmpty(throwable.getMessage())) {
                    message.append(" - ");
                    message.append(throwable.getMessage());
                }
                throwable = throwable.getCause();
            }
            // The blank-line separator goes only between entries, never before the first.
            if (!first) {
                result.append("\n\n");
            }
            result.append(message.toString());
            first = false;
        } while (null != throwable);
        return result.toString();
    }

}
