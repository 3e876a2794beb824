/*
 * Builds, on each call, a fresh ScreenBuilder of TYPE holding the given text and then an OK button
 * whose label comes from the general configuration's text for "OK".
 */
package app.root.client.core.model.screen;

import app.config.parser.text.TextContent;
import app.screen.ScreenBuilder;
import app.screen.items.ButtonItem;
import app.screen.items.TextItem;
import com.cyvevex.dp4mobile.common.managers.ConfigManager;

/**
 * The screen that ends a flow with the server's answer: its text and OK, which shows the start
 * screen again.
 */
public final class MessageScreen {
    /** The screen type. */
    public static final int TYPE = 48;

    private MessageScreen() {
    }

    public static ScreenBuilder create(String text) {
        ScreenBuilder builder = new ScreenBuilder();
        builder.setType(TYPE);
        builder.addItem(new TextItem(null, new TextContent(text)));
        // The label is looked up each time create runs, not once for the class.
        builder.addItem(new ButtonItem(ConfigManager.getContext().getGeneral().getText("OK"), 17));
        return builder;
    }
}
