package app.screens.dialogs;

import app.config.parser.ConfigNode;
import app.config.parser.model.TextValue;

/**
 * Config node with a single text value named "Reactivation", created once.
 */
public class ReactivationProvider implements ConfigNode {
    private TextValue reactivation;

    public ReactivationProvider() {
        reactivation = new TextValue("Reactivation");
    }

    public TextValue getReactivation() {
        return reactivation;
    }
}
