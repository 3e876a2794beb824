package app.core.client.base.content.screen;

import app.core.client.base.errors.DigipassException;

/**
 * Makes the dialogs the flows show: errors, blocking errors that end the app, and progress.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    /**
     * A dialog: its title and message, whether it ends the app when dismissed, and whether it
     * stays up while work runs.
     */
    public static final class Dialog {
        public final String title;
        public final String message;
        public final boolean blocking;
        public final boolean progress;

        Dialog(String title, String message, boolean blocking, boolean progress) {
            this.title = title;
            this.message = message;
            this.blocking = blocking;
            this.progress = progress;
        }
    }

    public static Dialog createErrorDialog(DigipassException e) {
        return new Dialog(null, e.getMessage(), false, false);
    }

    public static Dialog createBlockingErrorDialog(DigipassException e, boolean blocking) {
        return new Dialog(null, e.getMessage(), blocking, false);
    }

    public static Dialog createProgressDialog(String title, String message) {
        return new Dialog(title, message, false, true);
    }

    /**
     * A message, from the server for example, that the user closes.
     */
    public static Dialog createMessageDialog(String message) {
        return new Dialog(null, message, false, false);
    }
}
