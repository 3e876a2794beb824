/*
 * Checked exception whose message names the layout rule the content broke.
 */
package app.message.error;

/**
 * The content of a secure channel message is not laid out as a message.
 */
public class MessageParseException extends Exception {
    public MessageParseException(String message) {
        super(message);
    }
}
