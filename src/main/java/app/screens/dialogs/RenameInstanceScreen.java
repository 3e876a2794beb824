/*
 * Defines the rename dialog: one input field for the new name, with error texts for an empty name
 * and for a name already in use.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class RenameInstanceScreen extends MessageBundle {
    public RenameInstanceScreen() {
        super("Rename the DIGIPASS", "Rename the DIGIPASS");
        addInputField("RenameInstance", "Change the DIGIPASS name", "Enter the DIGIPASS name");
        addErrorMessage("InstanceNameEmpty", "You must enter a DIGIPASS name.");
        addErrorMessage("InstanceNameAlreadyUsed", "The DIGIPASS name you entered is already used.");
    }
}
