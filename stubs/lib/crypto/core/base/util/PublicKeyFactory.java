/*
 * Stand-in for the crypto library's key factory, over the JDK: an RSA public key from its DER
 * SubjectPublicKeyInfo.
 */
package lib.crypto.core.base.util;

import lib.crypto.core.base.params.KeyParameter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public final class PublicKeyFactory {
    private PublicKeyFactory() {
    }

    public static KeyParameter createKey(byte[] publicKeyInfo) throws IOException {
        try {
            return new KeyParameter(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyInfo)));
        } catch (GeneralSecurityException e) {
            throw new IOException("Invalid public key", e);
        }
    }
}
