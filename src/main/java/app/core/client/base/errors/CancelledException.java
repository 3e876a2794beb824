package app.core.client.base.errors;

/**
 * The user cancelled: the flow ends without an error.
 */
public class CancelledException extends Exception {
}
