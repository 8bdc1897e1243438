/*
 * Wraps the default TLS socket factory: every createSocket variant delegates to it and then passes
 * the socket through enableTls, which adds TLS 1.1 and 1.2 to its enabled protocols where
 * supported. Cipher suites come from the delegate unchanged. PaymentActivity installs it on HTTPS
 * connections on API 19 and lower; the class holds no state besides the delegate.
 */
package com.obsaria.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory that turns on TLS 1.1 and 1.2 on every socket it makes. Android 4.1 to 4.4
 * support them but leave them off by default; the platform's trust store is used as it is.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private static final String[] WANTED_PROTOCOLS = { "TLSv1.1", "TLSv1.2" };

    private final SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults for each.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    // Adds the wanted protocols that the socket supports to those it already has on.
    private Socket enableTls(Socket socket) {
        // Sockets that are not SSLSocket pass through unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Only supported names are added, since setEnabledProtocols rejects names the socket
            // does not support; protocols already on stay on. E.g. enabled [SSLv3, TLSv1] with
            // both wanted ones supported becomes [SSLv3, TLSv1, TLSv1.1, TLSv1.2].
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : WANTED_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        }
        return socket;
    }
}
