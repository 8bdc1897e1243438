/*
 * Apache SSLSocketFactory whose sockets come from a private TLS SSLContext backed by
 * SystemTrustManager, so server chains are checked against the platform's trust anchors rather
 * than the store handed to the superclass.
 */
package com.dorbetor.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SystemTrustSocketFactory extends SSLSocketFactory
{
    final PaymentPostTask task;
    SSLContext sslContext;

    public SystemTrustSocketFactory(PaymentPostTask owner, KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        super(truststore);
        task = owner;
        sslContext = SSLContext.getInstance("TLS");
        TrustManager trustManager = new SystemTrustManager(this, owner);
        // Null key managers send no client certificate; a null SecureRandom uses the default
        // source.
        sslContext.init(null, new TrustManager[]{ trustManager }, null);
    }

    @Override
    public Socket createSocket()
            throws IOException
    {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String hostname, int port, boolean autoClose)
            throws IOException
    {
        // Wraps an already connected socket, as done when tunnelling through a proxy; autoClose
        // also closes the wrapped socket when the TLS socket closes.
        return sslContext.getSocketFactory().createSocket(socket, hostname, port, autoClose);
    }
}
