/*
 * Builds Dialog values for the flows to show; nothing is shown here. Error dialogs take their
 * message from the exception and have no title. The question dialogs read their title and text
 * from bundles in the app's settings, fetched from ConfigManager on each call, and carry the
 * command their OK answers; other dialogs carry -1.
 */
package app.core.client.base.content.screen;

import app.config.parser.model.MessageBundle;
import app.core.client.base.errors.DigipassException;
import app.config.parser.general.CheckUpdate;
import app.core.client.base.content.screen.dialogs.UpdateDialog;
import app.screens.dialogs.SettingsScreen;
import app.util.TextUtils2;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;

/**
 * Makes the dialogs the flows show: errors, blocking errors that end the app, and progress.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * A dialog: its title and message, whether it ends the app when dismissed, whether it stays
     * up while work runs, and, for a question, the command its OK answers (Cancel answers 0).
     */
    public static class Dialog {
        public final String title;
        public final String message;
        public final boolean blocking;
        public final boolean progress;
        /**
         * Set to -1 by the four-argument constructor when the dialog asks nothing.
         */
        public final int answer;

        Dialog(String title, String message, boolean blocking, boolean progress) {
            this(title, message, blocking, progress, -1);
        }

        protected Dialog(String title, String message, boolean blocking, boolean progress, int answer) {
            this.title = title;
            this.message = message;
            this.blocking = blocking;
            this.progress = progress;
            this.answer = answer;
        }
    }

    public static Dialog createErrorDialog(DigipassException e) {
        return new Dialog(null, e.getMessage(), false, false);
    }

    /**
     * With blocking false, this builds the same dialog as createErrorDialog.
     */
    public static Dialog createBlockingErrorDialog(DigipassException e, boolean blocking) {
        return new Dialog(null, e.getMessage(), blocking, false);
    }

    /**
     * The wait text while a task runs; the tasks pass the profile text's id beside it.
     */
    public static Dialog createProgressDialog(String text, String textId) {
        // The text becomes the message; progress is true and the title is null.
        return new Dialog(null, text, false, true);
    }

    /**
     * A message, from the server for example, that the user closes.
     */
    public static Dialog createMessageDialog(String message) {
        return new Dialog(null, message, false, false);
    }

    /**
     * Asks whether the fingerprint (or face) sensor is to release the password from now on, in the
     * texts of the settings entry that switches it.
     */
    public static Dialog createBiometricDialog(boolean fingerprint) {
        SettingsScreen settings = ConfigManager.getContext().getSettings();
        // True picks the fingerprint screen of the settings and false the face screen.
        MessageBundle sensor = fingerprint ? settings.getBiometricFingerprintScreen() : settings.getBiometricFaceScreen();
        // The dialog's message is the bundle's menu item text; OK answers command 17.
        return new Dialog(sensor.getTitle(), sensor.getMenuItem().getValue(), false, false, 17);
    }

    /**
     * Asks whether the named instance is to be deleted; OK answers the command given.
     */
    public static Dialog createDeleteDialog(String name, int answer) {
        MessageBundle delete = ConfigManager.getContext().getSettings().getDeleteScreen();
        // Passes the bundle's ConfirmationMessage text, the token %_InstanceName_% and the name to
        // TextUtils2.replacePlaceholder; getText gives null when the bundle has no such entry.
        return new Dialog(delete.getTitle(), TextUtils2.replacePlaceholder(delete.getText("ConfirmationMessage"),
                "%_InstanceName_%", name), false, false, answer);
    }

    /**
     * Offers the update the update check found: OK (10) opens it, Cancel goes on.
     */
    public static UpdateDialog createUpdateDialog() {
        // Reads the update check through ConfigManager.getInstance, where the other question
        // dialogs use getContext.
        CheckUpdate update = ConfigManager.getInstance().getSettings().getAppUpdateConfig();
        // The title and the OptionalApplicationUpdateAvailable text come from the CheckUpdate
        // bundle; UpdateDialog sets the answer 10.
        return new UpdateDialog(update.getTitle(), update.getText("OptionalApplicationUpdateAvailable"));
    }
}
