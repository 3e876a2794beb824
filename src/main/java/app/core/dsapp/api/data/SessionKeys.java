package app.core.dsapp.api.data;

/**
 * The key a licence message is opened with, and what the client sends back: its vector and the
 * server's nonce encrypted under the session key.
 */
public class SessionKeys {
    private final byte[] sessionKey;
    private final String clientInitialVector;
    private final String encryptedServerNonce;

    public SessionKeys(byte[] sessionKey, String clientInitialVector, String encryptedServerNonce) {
        this.sessionKey = sessionKey;
        this.clientInitialVector = clientInitialVector;
        this.encryptedServerNonce = encryptedServerNonce;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public String getClientInitialVector() {
        return clientInitialVector;
    }

    public String getEncryptedServerNonce() {
        return encryptedServerNonce;
    }
}
