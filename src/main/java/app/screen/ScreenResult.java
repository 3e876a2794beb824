/*
 * Builds the closing screen of a deactivation message from a secure channel action.
 */
package app.screen;

import app.config.parser.application.SecureChannelAction;
import display.data.DisplayRow;
import display.data.DisplayText;
import display.template.DisplayTemplate;

/**
 * What a secure channel flow shows when a message has ended it.
 */
public final class ScreenResult {
    private ScreenResult() {
    }

    /**
     * The result of a deactivation message: the action's text that the instance is removed.
     */
    public static ScreenBuilder fromTransaction(SecureChannelAction transaction) {
        // The template carries only the action's DeactivateMessageSuccess text and an empty row
        // array, so the screen shows no table rows.
        DisplayTemplate template = new DisplayTemplate(2, null,
                new DisplayText(transaction.getText("DeactivateMessageSuccess")), new DisplayRow[0], null, false);
        return ScreenFactory.createTemplateResultScreen(transaction, template, null, false, false, null, 0);
    }
}
