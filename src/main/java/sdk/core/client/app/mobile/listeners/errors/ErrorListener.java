package sdk.core.client.app.mobile.listeners.errors;

/**
 * Marks a class that reports errors to the user.
 */
public interface ErrorListener {
}
