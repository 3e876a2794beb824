package core.sdk.app.common.network;

/**
 * Marks the class that talks to the server.
 */
public interface NetworkHandler {
}
