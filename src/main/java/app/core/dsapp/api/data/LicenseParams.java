package app.core.dsapp.api.data;

import java.security.PrivateKey;

/**
 * The client's side of a registration: its key pair, the vector and nonce it sends, and the seed
 * its session keys start from.
 */
public class LicenseParams {
    private final String publicKey;
    private final String initialVector;
    private final PrivateKey privateKey;
    private final byte[] clientNonce;
    private final byte[] sessionSeed;

    public LicenseParams(String publicKey, String initialVector, PrivateKey privateKey, byte[] clientNonce,
                         byte[] sessionSeed) {
        this.publicKey = publicKey;
        this.initialVector = initialVector;
        this.privateKey = privateKey;
        this.clientNonce = clientNonce;
        this.sessionSeed = sessionSeed;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getInitialVector() {
        return initialVector;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public byte[] getClientNonce() {
        return clientNonce;
    }

    public byte[] getSessionSeed() {
        return sessionSeed;
    }
}
