/*
 * Registers a single text, keyed ProviderInfo, whose value holds the provider details as lines
 * separated by newline characters.
 */
package app.screens.dialogs;

import app.config.parser.model.MessageBundle;

public class ProviderInfoScreen extends MessageBundle {
    public ProviderInfoScreen() {
        super("Provider information", "Provider information");
        addText("ProviderInfo", "\nDIGIPASS® v4.0\n\nACME DIGIPASS® for Mobile\n\nCopyright (c) since 1999. ACME CORP. All rights reserved.\n\nWeb: http://www.acme.example\nE-Mail: support@acme.example");
    }
}
