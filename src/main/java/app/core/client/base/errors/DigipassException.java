/*
 * Carries an optional code beside the message and the cause. Every constructor ends in the
 * three-argument one, so the code is null whenever none is given. It is unchecked, so methods need
 * not declare it.
 */
package app.core.client.base.errors;

import app.core.client.common.model.errors.ActivationError;

/**
 * An error of the app, with the key of its message text (its code) when it has one.
 */
public class DigipassException extends RuntimeException {
    private final String code;

    public DigipassException(String message) {
        this(null, message, null);
    }

    public DigipassException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public DigipassException(String code, String message) {
        this(code, message, null);
    }

    /**
     * The error's key becomes the code and its message the message.
     */
    public DigipassException(ActivationError error) {
        this(error.getKey(), error.getMessage(), null);
    }

    public DigipassException(ActivationError error, Throwable cause) {
        this(error.getKey(), error.getMessage(), cause);
    }

    public DigipassException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
