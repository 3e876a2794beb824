package app.core.dsapp.api;

import app.core.dsapp.api.data.ActivationResult;
import app.core.dsapp.api.data.LicenseParams;
import app.core.dsapp.api.data.SessionKeys;
import app.core.dsapp.api.errors.LicenseException;
import com.cyvevex.digipass.sdk.utils.utilities.HexUtils;
import com.cyvevex.digipass.sdk.utils.utilities.SdkUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The registration protocol with the activation server. The client sends an EC (P-256) public
 * key and a 16-byte vector, its nonce; the server answers with its own public key and nonce, and
 * both derive a key as the first 16 bytes of SHA-256(ECDH secret | client nonce | server nonce |
 * session seed).
 * Messages are AES-CBC (PKCS#5) under that key, hex coded. The session seed is SHA-256 of the
 * registration seed when the device has a licence to use, and empty otherwise. The client proves
 * it holds the key by sending the server's nonce encrypted under it with a vector of its own.
 */
public final class LicenseCrypto {
    /** Input that isn't what the protocol carries. */
    public static final int INVALID_DATA = -4501;
    /** A message that the derived key does not open. */
    public static final int DECRYPTION_FAILED = -4502;

    private static final SecureRandom RANDOM = new SecureRandom();

    private LicenseCrypto() {
    }

    public static LicenseParams generateParameters(String seed) throws LicenseException {
        return generate(seed, true);
    }

    public static LicenseParams generateParametersWithoutLicense(String seed) throws LicenseException {
        return generate(seed, false);
    }

    private static LicenseParams generate(String seed, boolean licensed) throws LicenseException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
            KeyPair pair = generator.generateKeyPair();
            byte[] sessionSeed = licensed ? MessageDigest.getInstance("SHA-256")
                    .digest((seed == null ? "" : seed).getBytes(StandardCharsets.UTF_8)) : new byte[0];
            byte[] clientNonce = random(16);
            return new LicenseParams(HexUtils.toHex(pair.getPublic().getEncoded()), HexUtils.toHex(clientNonce),
                    pair.getPrivate(), clientNonce, sessionSeed);
        } catch (Exception e) {
            throw new LicenseException(INVALID_DATA, e);
        }
    }

    /**
     * The session key of a licence message: the server's nonce comes encrypted (encryptedNonces)
     * under the key derived without it.
     */
    public static SessionKeys deriveSessionKeys(PrivateKey privateKey, byte[] clientNonce, String serverPublicKey,
            String encryptedNonces, byte[] sessionSeed, String sessionKeyIv) throws LicenseException {
        byte[] agreed = agree(privateKey, serverPublicKey);
        byte[] serverNonce = cipher(Cipher.DECRYPT_MODE, key(agreed, clientNonce, new byte[0], sessionSeed),
                sessionKeyIv, HexUtils.toBytes(encryptedNonces));
        return keys(key(agreed, clientNonce, serverNonce, sessionSeed), serverNonce);
    }

    public static byte[] decrypt(String encryptedMessage, byte[] sessionKey, String iv) throws LicenseException {
        return cipher(Cipher.DECRYPT_MODE, sessionKey, iv, HexUtils.toBytes(encryptedMessage));
    }

    /**
     * Opens the activation data (xfad) and event reactivation code (xerc) of an online activation.
     */
    public static ActivationResult decryptActivationData(PrivateKey privateKey, byte[] clientNonce,
            String serverPublicKey, String nonce, String xfad, String xerc, byte[] sessionSeed, String iv)
            throws LicenseException {
        byte[] serverNonce = bytes(nonce);
        byte[] sessionKey = key(agree(privateKey, serverPublicKey), clientNonce, serverNonce, sessionSeed);
        String erc = HexUtils.isEmpty(xerc) ? null : text(decrypt(xerc, sessionKey, iv));
        SessionKeys keys = keys(sessionKey, serverNonce);
        return new ActivationResult(sessionKey, keys.getClientInitialVector(), keys.getEncryptedServerNonce(), erc,
                text(decrypt(xfad, sessionKey, iv)));
    }

    /**
     * The agreed secret of the client's private key and the server's public key (X.509, hex).
     */
    public static byte[] agree(PrivateKey privateKey, String publicKey) throws LicenseException {
        try {
            PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bytes(publicKey)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(privateKey);
            agreement.doPhase(peer, true);
            return agreement.generateSecret();
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseException(INVALID_DATA, e);
        }
    }

    public static byte[] key(byte[] agreed, byte[] clientNonce, byte[] serverNonce, byte[] sessionSeed)
            throws LicenseException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(agreed);
            digest.update(clientNonce);
            digest.update(serverNonce);
            digest.update(sessionSeed);
            return Arrays.copyOf(digest.digest(), 16);
        } catch (Exception e) {
            throw new LicenseException(INVALID_DATA, e);
        }
    }

    /**
     * AES-CBC with PKCS#5 padding under a 16-byte key and a hex vector.
     */
    public static byte[] cipher(int mode, byte[] key, String iv, byte[] data) throws LicenseException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes(iv)));
            return cipher.doFinal(data);
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseException(DECRYPTION_FAILED, e);
        }
    }

    private static SessionKeys keys(byte[] sessionKey, byte[] serverNonce) throws LicenseException {
        String clientIv = HexUtils.toHex(random(16));
        return new SessionKeys(sessionKey, clientIv,
                HexUtils.toHex(cipher(Cipher.ENCRYPT_MODE, sessionKey, clientIv, serverNonce)));
    }

    private static byte[] bytes(String hex) throws LicenseException {
        if (!SdkUtils.isHexString(hex) || hex.length() % 2 != 0) {
            throw new LicenseException(INVALID_DATA, null);
        }
        return HexUtils.toBytes(hex);
    }

    private static String text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        RANDOM.nextBytes(data);
        return data;
    }
}
