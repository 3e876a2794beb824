/*
 * Stand-in for the crypto library's RSA digest signer, over the JDK's Signature; only the
 * verification the callers make.
 */
package lib.crypto.core.base.signers;

import lib.crypto.core.base.digests.DefaultDigest;
import lib.crypto.core.base.params.KeyParameter;

import java.security.GeneralSecurityException;
import java.security.Signature;

public class DigestSigner {
    private final DefaultDigest digest;
    private Signature signature;

    public DigestSigner(DefaultDigest digest) {
        this.digest = digest;
    }

    /**
     * Prepares a verification with the public key; signing is not offered.
     */
    public void init(boolean forSigning, KeyParameter key) {
        if (forSigning) {
            throw new IllegalArgumentException("Only verification is supported");
        }
        try {
            signature = Signature.getInstance(digest.getAlgorithmName() + "withRSA");
            signature.initVerify(key.getKey());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        try {
            signature.update(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean verifySignature(byte[] sig) {
        try {
            return signature.verify(sig);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
