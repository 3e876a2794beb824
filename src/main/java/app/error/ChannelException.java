/*
 * Unchecked, so it leaves the flow without any throws clause on the way.
 */
package app.error;

/**
 * The secure channel flow was left before its code was made: the flow is cancelled.
 */
public class ChannelException extends RuntimeException {
    public ChannelException(String message) {
        super(message);
    }
}
