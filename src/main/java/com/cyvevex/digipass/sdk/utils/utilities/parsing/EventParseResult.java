/*
 * Immutable outcome of reading a message, pairing the return code with the parsed RawEvent and any
 * exception behind a failure. The constructor accepts any combination, so callers check
 * getReturnCode before trusting getValue or getCause.
 */
package com.cyvevex.digipass.sdk.utils.utilities.parsing;

import com.cyvevex.digipass.sdk.utils.utilities.event.RawEvent;

/**
 * Result of reading a secure channel message: 0 with the message, or -4213 (no message), -4214
 * (not hex) or -4215 (wrong length).
 */
public class EventParseResult {
    private final int returnCode;
    private final RawEvent value;
    /**
     * Exception behind a nonzero code; the constructor does not require one to be present.
     */
    private final Throwable cause;

    public EventParseResult(int returnCode, RawEvent value, Throwable cause) {
        this.returnCode = returnCode;
        this.value = value;
        this.cause = cause;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public RawEvent getValue() {
        return value;
    }

    public Throwable getCause() {
        return cause;
    }
}
