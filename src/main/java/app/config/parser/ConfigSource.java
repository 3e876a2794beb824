package app.config.parser;

/**
 * Marks a class that yields the app configuration.
 */
public interface ConfigSource {
}
