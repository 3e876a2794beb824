/*
 * Stand-in for the crypto library's key holder, over the JDK: a public key.
 */
package lib.crypto.core.base.params;

import java.security.PublicKey;

public class KeyParameter {
    private final PublicKey key;

    public KeyParameter(PublicKey key) {
        this.key = key;
    }

    public PublicKey getKey() {
        return key;
    }
}
