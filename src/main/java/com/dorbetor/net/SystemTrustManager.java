/*
 * Trust manager that forwards every client check, server check and accepted-issuer query to the
 * platform's default X509 trust manager; the factory and task it is given are only stored.
 */
package com.dorbetor.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SystemTrustManager implements X509TrustManager
{
    final SystemTrustSocketFactory factory;
    final PaymentPostTask task;
    // the platform's default trust store does the actual certificate checks
    private final X509TrustManager platformTrustManager;

    SystemTrustManager(SystemTrustSocketFactory socketFactory, PaymentPostTask paymentTask)
            throws NoSuchAlgorithmException, KeyStoreException
    {
        factory = socketFactory;
        task = paymentTask;
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors; the first
        // manager returned is cast to X509TrustManager, and the cast throws if it is some other
        // kind.
        trustManagerFactory.init((KeyStore) null);
        platformTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    public void checkClientTrusted(X509Certificate[] x509cert, String s) throws CertificateException
    {
        platformTrustManager.checkClientTrusted(x509cert, s);
    }

    public void checkServerTrusted(X509Certificate[] x509cert, String s) throws CertificateException
    {
        // A chain that fails throws CertificateException, which aborts the TLS handshake and
        // reaches PaymentPostTask as an IOException.
        platformTrustManager.checkServerTrusted(x509cert, s);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return platformTrustManager.getAcceptedIssuers();
    }
}
