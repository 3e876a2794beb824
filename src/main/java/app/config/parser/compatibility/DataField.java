/*
 * Two length limits, both 0 until set; the setters store any int as given.
 */
package app.config.parser.compatibility;

/**
 * Length limits of the challenge or of one data field.
 */
public class DataField {
    private int minLength;
    private int maxLength;

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
