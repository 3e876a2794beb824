/*
 * Fixes a dialog as a plain question, neither blocking nor progress, whose OK answers UPDATE.
 */
package app.core.client.base.content.screen.dialogs;

import app.core.client.base.content.screen.DialogFactory;

/**
 * The question whether to get the update the update check found; its OK is the command 10.
 */
public class UpdateDialog extends DialogFactory.Dialog {
    public static final int UPDATE = 10;

    public UpdateDialog(String title, String message) {
        super(title, message, false, false, UPDATE);
    }
}
