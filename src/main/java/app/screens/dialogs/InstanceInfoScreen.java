/*
 * Info dialog that pairs each label text with a display field of the same key, seven of each, from
 * SerialNumber to Build. The ApplicationCounter label carries the token %_CryptoAppIndex_%, which
 * this class stores literally.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class InstanceInfoScreen extends MessageBundle {
    public InstanceInfoScreen() {
        super("DIGIPASS information", "DIGIPASS information");
        addText("SerialNumber", "Serial number: ");
        addText("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
        addText("PhoneGMTTime", "Phone GMT time: ");
        addText("ClientServerTimeShift", "Client/Server time shift: ");
        addText("RegistrationIdentifier", "Registration identifier: ");
        addText("UserIdentifier", "User identifier: ");
        addText("Build", "Build: ");

        // Display fields reuse the label keys above, in the same order.
        addDisplayField("SerialNumber");
        addDisplayField("ApplicationCounter");
        addDisplayField("PhoneGMTTime");
        addDisplayField("ClientServerTimeShift");
        addDisplayField("RegistrationIdentifier");
        addDisplayField("UserIdentifier");
        addDisplayField("Build");
    }
}
