package app.core.dsapp.api.data;

/**
 * What an online activation gives: the activation data and event reactivation code, and what the
 * client sends back (the server's nonce under the session key, and the vector of that).
 */
public class ActivationResult extends SessionKeys {
    private final String erc;
    private final String activationData;

    public ActivationResult(byte[] sessionKey, String clientInitialVector, String encryptedServerNonce, String erc,
                            String activationData) {
        super(sessionKey, clientInitialVector, encryptedServerNonce);
        this.erc = erc;
        this.activationData = activationData;
    }

    public String getErc() {
        return erc;
    }

    public String getActivationData() {
        return activationData;
    }
}
