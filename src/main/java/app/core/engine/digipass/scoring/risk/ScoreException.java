/*
 * Checked exception carrying a numeric code, such as INVALID_WEIGHT, whose message becomes "Score
 * error -4301" for that code.
 */
package app.core.engine.digipass.scoring.risk;

/**
 * A score that cannot be computed, with its error code.
 */
public class ScoreException extends Exception {
    private final int errorCode;

    public ScoreException(int errorCode) {
        super("Score error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
