/*
 * Holds, besides the inherited texts, two ImageOutput results for the licence step's screens, one
 * for its data and one for its action, both created with the object so their getters never return
 * null.
 */
package app.config.parser.activation;

import app.config.parser.model.MessageBundle;

/**
 * The licence step of a multi-device activation as its screens (types 32 to 34) show it: its
 * texts, and the images of its data and of its action.
 */
public class TransactionContext extends MessageBundle {
    private final ImageOutput configBlock = new ImageOutput();
    private final ImageOutput actionBlock = new ImageOutput();

    public ImageOutput getConfigBlock() {
        return configBlock;
    }

    public ImageOutput getActionBlock() {
        return actionBlock;
    }
}
