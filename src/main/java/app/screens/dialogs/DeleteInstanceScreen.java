/*
 * Delete confirmation dialog: the OK button is labelled Yes and Cancel is labelled No, and the
 * %_InstanceName_% token stays literal here.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class DeleteInstanceScreen extends MessageBundle {
    public DeleteInstanceScreen() {
        super("Delete the DIGIPASS", "Delete the DIGIPASS");
        addText("ConfirmationMessage", "You are about to definitely destroy your DIGIPASS '%_InstanceName_%'. Do you confirm?");
        addButton("OK", "Yes");
        addButton("Cancel", "No");
    }
}
