/*
 * Wraps the socket factory of an SSLContext and limits every socket it creates to TLSv1.2. The
 * private constructor takes a given context's factory or, for null, a default TLS context built
 * once and shared by all such instances under contextLock. Each createSocket overload forwards to
 * the delegate and passes the result through updateTLSProtocols.
 */
package com.nordanix.plugins.gluanalytics.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class GluTLS12SocketFactory extends SSLSocketFactory {

    private static final String[] SUPPORTED_PROTOCOLS = {"TLSv1.2"};
    /**
     * Guards the lazy creation of the shared default context below.
     */
    private static final Object contextLock = new Object();
    private static SSLContext sslContext = null;

    private final SSLSocketFactory delegate;

    public static GluTLS12SocketFactory createGluTLS12SocketFactory() {
        return createGluTLS12SocketFactory(null);
    }

    public static GluTLS12SocketFactory createGluTLS12SocketFactory(SSLContext context) {
        return null;
    }

    public static void fixTLSPre21(HttpsURLConnection connection) {
        GluTLS12SocketFactory gluTLS12SocketFactory = createGluTLS12SocketFactory();
        fixTLSPre21(connection, gluTLS12SocketFactory);
    }

    public static void fixTLSPre21(HttpsURLConnection connection, GluTLS12SocketFactory gluTLS12SocketFactory) {
    }

    /**
     * Construction with no context reuses the shared default, so those instances share one
     * underlying factory.
     */
    private GluTLS12SocketFactory(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException {
        if (sslContext != null) {
            delegate = sslContext.getSocketFactory();
        } else {
            synchronized (contextLock) {
                // Checked under the lock so concurrent constructions build only one context; init
                // with three nulls uses the platform's default key managers, trust managers and
                // random source.
                if (GluTLS12SocketFactory.sslContext == null) {
                    GluTLS12SocketFactory.sslContext = SSLContext.getInstance("TLS");
                    GluTLS12SocketFactory.sslContext.init(null, null, null);
                }
            }
            delegate = GluTLS12SocketFactory.sslContext.getSocketFactory();
        }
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
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; the delegate's result is cast to SSLSocket
        // before protocols are set.
        return updateTLSProtocols((SSLSocket)delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; the protocol limit is already set before the caller
        // connects it and the handshake runs.
        return updateTLSProtocols((SSLSocket)delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return updateTLSProtocols((SSLSocket)delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return updateTLSProtocols((SSLSocket)delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return updateTLSProtocols((SSLSocket)delegate.createSocket(host, port));

    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return updateTLSProtocols((SSLSocket)delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Non-SSL sockets pass through unchanged; if setEnabledProtocols rejects TLSv1.2, for example
     * because the platform lacks it, the error is ignored and the socket keeps its default
     * protocols.
     */
    private Socket updateTLSProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            try {
                ((SSLSocket)socket).setEnabledProtocols(SUPPORTED_PROTOCOLS);
            }
            catch (Exception ex) {
                //Ignore exceptions
            }
        }
        return socket;
    }
}
