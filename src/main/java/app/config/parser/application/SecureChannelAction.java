/*
 * Holds the settings of one secure channel action: display and timing values, a response pattern,
 * and up to three server requests. Unlike most sections here, the requests are set as whole
 * objects. validationUrl starts as an empty CommandRequest, while rejectionUrl and detailsUrl
 * start null and stay null unless set. isSecureChannel depends only on detailsUrl being present,
 * so setting a details request is what switches the action to server-supplied messages. Two
 * validation flags are read under other names: isInternalValidation for internalValidation and
 * requiresValidation for internalValidationEnabled.
 */
package app.config.parser.application;

import app.config.parser.model.MessageBundle;
import app.config.parser.request.CommandRequest;

/**
 * A secure channel action and the server requests it makes.
 */
public class SecureChannelAction extends MessageBundle {
    private String id;
    private int imageFormat;
    private boolean responsePatternEnabled;
    /**
     * Set apart from responsePatternEnabled, so the flag may be true while this is still null.
     */
    private String responsePattern;
    private int timeout;
    private boolean generateResponseWithScore;
    /**
     * Non-null at first, but setValidationUrl accepts any value, including null, which
     * getValidationUrl would then return.
     */
    private CommandRequest validationUrl = new CommandRequest();
    /**
     * Null unless set, so callers must check before use.
     */
    private CommandRequest rejectionUrl;
    private CommandRequest detailsUrl;
    private boolean internalValidation;
    private boolean internalValidationEnabled;
    private String cryptoApplicationName;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setResponsePatternEnabled(boolean responsePatternEnabled) {
        this.responsePatternEnabled = responsePatternEnabled;
    }

    public void setResponsePattern(String responsePattern) {
        this.responsePattern = responsePattern;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setGenerateResponseWithScore(boolean generateResponseWithScore) {
        this.generateResponseWithScore = generateResponseWithScore;
    }

    public void setValidationUrl(CommandRequest validationUrl) {
        this.validationUrl = validationUrl;
    }

    public CommandRequest getValidationUrl() {
        return validationUrl;
    }

    public void setRejectionUrl(CommandRequest rejectionUrl) {
        this.rejectionUrl = rejectionUrl;
    }

    public CommandRequest getRejectionUrl() {
        return rejectionUrl;
    }

    public void setDetailsUrl(CommandRequest detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    public CommandRequest getDetailsUrl() {
        return detailsUrl;
    }

    public void setInternalValidation(boolean internalValidation) {
        this.internalValidation = internalValidation;
    }

    public void setInternalValidationEnabled(boolean internalValidationEnabled) {
        this.internalValidationEnabled = internalValidationEnabled;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public boolean isResponsePatternEnabled() {
        return responsePatternEnabled;
    }

    public String getResponsePattern() {
        return responsePattern;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isGenerateResponseWithScore() {
        return generateResponseWithScore;
    }

    /**
     * Whether the action's messages come from the server, over the secure channel.
     */
    public boolean isSecureChannel() {
        // Depends only on detailsUrl: setting it, even to an empty request, makes this true, and
        // setting it back to null makes it false. The rejection and validation requests play no
        // part.
        return detailsUrl != null;
    }

    /**
     * Whether the app sends the code to the validation URL itself.
     */
    public boolean isInternalValidation() {
        return internalValidation;
    }

    /**
     * Whether the app waits for the server's answer to the validation it sends.
     */
    public boolean requiresValidation() {
        // Reads internalValidationEnabled, a separate flag from internalValidation; the two are
        // set independently and may disagree.
        return internalValidationEnabled;
    }

    public void setCryptoApplicationName(String cryptoApplicationName) {
        this.cryptoApplicationName = cryptoApplicationName;
    }
}
