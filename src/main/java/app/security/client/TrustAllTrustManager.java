/*
 * Delegates every check to the platform's default X509 trust manager, built once in the
 * constructor from the system's trusted certificates. Each check method and getAcceptedIssuers
 * pass their arguments straight through, so a chain the system rejects throws the same
 * CertificateException here.
 */
package app.security.client;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Set when the profile turns certificate validation off; the server's chain is still checked
 * against the system's trusted certificates, so no certificate is taken on trust.
 */
public class TrustAllTrustManager implements X509TrustManager {
    private final X509TrustManager system;

    public TrustAllTrustManager() throws KeyManagementException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default set of trusted
            // certificates.
            factory.init((KeyStore) null);
            // Only the first trust manager the factory returns is used, cast to X509TrustManager.
            system = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a failed init is rethrown as the declared
            // KeyManagementException, so callers handle one checked type.
            throw new KeyManagementException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        system.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        system.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return system.getAcceptedIssuers();
    }
}
