package app.screen;

import app.config.parser.application.SecureChannelAction;
import app.core.client.base.content.screen.DialogFactory;
import app.core.client.base.errors.DigipassException;
import display.data.DisplayText;
import display.template.DisplayTemplate;

/**
 * What a secure channel flow shows when it ends: its error, or the result of a message.
 */
public final class ScreenResult {
    private ScreenResult() {
    }

    public static DialogFactory.Dialog fromException(DigipassException e) {
        return DialogFactory.createErrorDialog(e);
    }

    /**
     * The result of a deactivation message: the action's text that the instance is removed.
     */
    public static ScreenBuilder fromTransaction(SecureChannelAction transaction) {
        DisplayTemplate template = new DisplayTemplate(2, null,
                new DisplayText(transaction.getText("DeactivateMessageSuccess")), new display.data.DisplayRow[0], null, false);
        return ScreenFactory.createTemplateResultScreen(transaction, template, null, false, false, null, 0);
    }
}
