/*
 * Stand-in for the crypto library's default digest, over the JDK: SHA-256.
 */
package lib.crypto.core.base.digests;

public class DefaultDigest {
    public String getAlgorithmName() {
        return "SHA256";
    }
}
