/*
 * Language dialog whose only content is a display field named LanguageList.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class LanguageScreen extends MessageBundle {

    public LanguageScreen() {
        super("Languages", "Change language");
        addDisplayField("LanguageList");
    }
}
