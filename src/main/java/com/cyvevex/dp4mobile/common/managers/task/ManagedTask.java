/*
 * Adds screen handling to the BackgroundTask hooks. onWarning shows a progress dialog and marks it
 * pending, onCleanup restores the previous screen, and prepare and onComplete increment and
 * release DataManager's active counter. onError chooses between a blocking and a plain error
 * dialog. The errorPending flag limits the restore to once per warning, because BackgroundTask
 * calls onCleanup a second time when processResponse throws.
 */
package com.cyvevex.dp4mobile.common.managers.task;

import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.errors.DigipassException;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;
import com.cyvevex.dp4mobile.common.managers.DataManager;

public abstract class ManagedTask extends BackgroundTask {

    private boolean errorPending = false;

    @Override
    protected void onError(Throwable e) {
        if (e instanceof DigipassException) {
            DigipassException digipassException = (DigipassException) e;
            // The dialog blocks only for an unreachable update check, or for a mandatory update
            // when the in-app prompt is off. Every other DigipassException gets a plain error
            // dialog.
            if (("MandatoryApplicationUpdateAvailable".equals(digipassException.getCode()) && !ConfigManager.getInstance().getSettings().getAppUpdateConfig().isInAppUpdatePromptEnabled()) || "CheckUpdateUnreachable".equals(digipassException.getCode())) {
                context.show(DialogFactory.createBlockingErrorDialog(digipassException, true));
                return;
            }
            context.show(DialogFactory.createErrorDialog(digipassException));
        } else {
            // Any other Throwable is wrapped, with its class name in the message, and shown as a
            // blocking dialog.
            DigipassException digipassException = new DigipassException("An unexpected error occurred: " + e.getClass().getName(), e);
            context.show(DialogFactory.createBlockingErrorDialog(digipassException, true));
        }
    }

    @Override
    protected void onCleanup() {
        if (errorPending) {
            // silentTransition is true only around restoreScreen, and the flag is cleared so a
            // repeated onCleanup does nothing.
            DataManager.getInstance().silentTransition = true;
            DataManager.getInstance().restoreScreen();
            DataManager.getInstance().silentTransition = false;
            errorPending = false;
        }
    }

    @Override
    protected void prepare() {
        DataManager.getInstance().incrementActive();
    }

    @Override
    protected void onWarning(String title, String message) {
        context.show(DialogFactory.createProgressDialog(title, message));
        errorPending = true;
    }

    @Override
    protected void onComplete() {
        DataManager.getInstance().releaseActive();
    }
}
