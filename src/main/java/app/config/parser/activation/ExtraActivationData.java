package app.config.parser.activation;

import app.config.parser.model.MessageBundle;

/**
 * Texts of the password setup that follows the activation data.
 */
public class ExtraActivationData extends MessageBundle {
}
