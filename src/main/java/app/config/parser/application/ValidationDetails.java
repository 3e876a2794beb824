/*
 * Stores how a generated code is shown (how long, whether it stays until closed, response and host
 * code patterns, serial number, centring) and whether it is validated on a server. Most getters
 * read fields under other names, for example isClosable for displayed and getRemainingTime for
 * timeout. The URL is set as a whole object and starts null, separately from urlEnabled, so the
 * flag and the request can disagree.
 */
package app.config.parser.application;

import app.config.parser.request.CommandRequest;

/**
 * How a generated code is shown and, when a URL is given, validated on the server.
 */
public class ValidationDetails {
    private boolean displayed;
    private int timeout;
    private boolean responsePatternEnabled;
    /**
     * Each pattern is set independently of its flag, and the host code pair works the same way, so
     * read the flag before using the pattern, which may be null.
     */
    private String responsePattern;
    private boolean hostCodePatternEnabled;
    private String hostCodePattern;
    private boolean displaySerialNumber;
    private boolean centered;
    private boolean internalValidation;
    private boolean urlEnabled;
    /**
     * Null until setUrl; hasAction and isUrlEnabled look only at urlEnabled, so a caller that gets
     * true there should still check this for null.
     */
    private CommandRequest url;

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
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

    public void setDisplaySerialNumber(boolean displaySerialNumber) {
        this.displaySerialNumber = displaySerialNumber;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setInternalValidation(boolean internalValidation) {
        this.internalValidation = internalValidation;
    }

    public void setUrlEnabled(boolean urlEnabled) {
        this.urlEnabled = urlEnabled;
    }

    public boolean isUrlEnabled() {
        return urlEnabled;
    }

    public void setUrl(CommandRequest url) {
        this.url = url;
    }

    public CommandRequest getUrl() {
        return url;
    }

    /**
     * Whether the result stays shown until closed.
     */
    public boolean isClosable() {
        return displayed;
    }

    public boolean isResponseFormatted() {
        return responsePatternEnabled;
    }

    public String getResponseFormat() {
        return responsePattern;
    }

    public boolean isHostCodeFormatted() {
        return hostCodePatternEnabled;
    }

    public String getHostCodeFormat() {
        return hostCodePattern;
    }

    public boolean isSerialShown() {
        return displaySerialNumber;
    }

    /**
     * How long (seconds) the result is shown.
     */
    public int getRemainingTime() {
        // Returns timeout as given; unset, it is 0.
        return timeout;
    }

    /**
     * Whether the result has an action: its URL.
     */
    public boolean hasAction() {
        // Same value as isUrlEnabled: both read urlEnabled, not whether url is set.
        return urlEnabled;
    }
}
