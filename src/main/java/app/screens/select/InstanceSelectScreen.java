/*
 * Screen titled for choosing a stored instance, whose list is named "InstanceList".
 */
package app.screens.select;

import app.config.parser.model.Screen;

public class InstanceSelectScreen extends Screen {

    public InstanceSelectScreen() {
        super(false,"Select a DIGIPASS", "Add a DIGIPASS");
        setListName("InstanceList");
    }
}
