package app.config.parser.activation;

/**
 * How the result of an offline post-activation is shown.
 */
public class SerialNumberDisplay {
    private boolean displaySerialNumber;
    private boolean responsePatternEnabled;
    private String responsePattern;
    private boolean hostCodePatternEnabled;
    private String hostCodePattern;
    private boolean centered;

    public void setDisplaySerialNumber(boolean displaySerialNumber) {
        this.displaySerialNumber = displaySerialNumber;
    }

    public void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    public void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public void setHostCodePatternEnabled(boolean hostCodePatternEnabled) {
        this.hostCodePatternEnabled = hostCodePatternEnabled;
    }

    public void setHostCodePattern(String hostCodePattern) {
        this.hostCodePattern = hostCodePattern;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }
}
