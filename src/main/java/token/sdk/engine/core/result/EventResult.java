/*
 * Immutable outcome of reading a secure channel message: a return code plus either the parsed
 * EventData or a failure cause, never both.
 */
package token.sdk.engine.core.result;

import token.sdk.engine.core.model.EventData;

/**
 * Result of reading a secure channel message.
 */
public class EventResult {
    private final int returnCode;
    private final EventData eventData;
    private final Throwable cause;

    public EventResult(int returnCode, EventData eventData) {
        this.returnCode = returnCode;
        this.eventData = eventData;
        this.cause = null;
    }

    public EventResult(int returnCode) {
        // The cast picks the EventData constructor; a bare null would also match the Throwable one
        // and fail to compile.
        this(returnCode, (EventData) null);
    }

    public EventResult(int returnCode, Throwable cause) {
        this.returnCode = returnCode;
        this.eventData = null;
        this.cause = cause;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /**
     * Null for the failure forms, so check the return code first.
     */
    public EventData getEventData() {
        return eventData;
    }
}
