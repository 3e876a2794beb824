/*
 * Holds the online activation settings: which identifiers the user is asked for, whether the
 * authorization code carries a check digit, whether the registration is the encrypted kind, and
 * the server request. The request object is created with the instance and filled in place through
 * getUrl. Several getters read fields under other names, such as isIdentifierVisible for
 * useRegistrationIdentifier and isAuthCodeVisible for useAuthorizationCode.
 */
package app.config.parser.activation;

import app.config.parser.request.CommandRequest;

/**
 * Online activation: the identifiers asked for and the server request.
 */
public class OnlineActivationData {
    private boolean advanced;
    private boolean useRegistrationIdentifier;
    private boolean useAuthorizationCode;
    private boolean checksumOnAuthorizationCode;
    /**
     * Stored as given, with no range check, and unset it reads 0.
     */
    private int inputType;
    private int imageFormat;
    /**
     * Never null and never replaced; the parser sets its contents through getUrl rather than
     * swapping in a new request.
     */
    private final CommandRequest url = new CommandRequest();

    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
    }

    public void setUseRegistrationIdentifier(boolean useRegistrationIdentifier) {
        this.useRegistrationIdentifier = useRegistrationIdentifier;
    }

    public void setUseAuthorizationCode(boolean useAuthorizationCode) {
        this.useAuthorizationCode = useAuthorizationCode;
    }

    public void setChecksumOnAuthorizationCode(boolean checksumOnAuthorizationCode) {
        this.checksumOnAuthorizationCode = checksumOnAuthorizationCode;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public CommandRequest getUrl() {
        return url;
    }

    public boolean isIdentifierVisible() {
        return useRegistrationIdentifier;
    }

    public boolean isAuthCodeVisible() {
        return useAuthorizationCode;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    /**
     * The authorization code ends in a check digit.
     */
    public boolean isAuthStrict() {
        return checksumOnAuthorizationCode;
    }

    /**
     * The registration is encrypted (the licence protocol of app.core.dsapp.api).
     */
    public boolean isAdvanced() {
        return advanced;
    }
}
