/*
 * Dialog for adding an instance; it registers no texts, fields, buttons or error messages.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class AddInstanceScreen extends MessageBundle {
    public AddInstanceScreen() {
        super("Add a DIGIPASS instance", "Add a DIGIPASS instance");
    }
}
