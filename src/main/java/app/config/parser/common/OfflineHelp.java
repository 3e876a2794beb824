package app.config.parser.common;

import app.config.parser.model.MessageBundle;

/**
 * A help page shown from a list.
 */
public class OfflineHelp extends MessageBundle {
}
