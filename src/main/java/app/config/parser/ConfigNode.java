package app.config.parser;

/**
 * Marks a configuration entry that is not a message bundle.
 */
public interface ConfigNode {
}
