package app.config.parser.activation;

import app.config.parser.request.CommandRequest;

/**
 * Online licence activation of a multi-device instance.
 */
public class OnlineLicenseActivation {
    private boolean useRegistrationIdentifier;
    private boolean useAuthorizationCode;
    private boolean checksumOnAuthorizationCode;
    private int inputType;
    private int imageFormat;
    private final CommandRequest url = new CommandRequest();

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
}
