package app.core.client.common.model.errors;

/**
 * An engine error as the user sees it: the key of its message and the message.
 */
public class ActivationError {
    private final String key;
    private final String message;

    public ActivationError(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
