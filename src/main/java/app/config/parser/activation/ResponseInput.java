/*
 * Stores how a response from another device is read: an image format, an optional response pattern
 * with a flag that turns it on, and a centring flag.
 */
package app.config.parser.activation;

/**
 * How a response typed or scanned from another device is read.
 */
public class ResponseInput {
    private int imageFormat;
    private boolean responsePatternEnabled;
    /**
     * The pattern text and its flag are set separately, so a pattern may be stored while disabled,
     * or enabled while still null.
     */
    private String responsePattern;
    private boolean centered;

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    public void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }
}
