/*
 * Wraps an SSLSocketFactory so that each createSocket overload delegates to an underlying factory
 * and then limits the returned socket's enabled protocols to TLSv1.2. The private constructor
 * takes its delegate from a given SSLContext. When given null, it instead uses one shared "TLS"
 * context that is created and initialized with default managers on first use under a static lock.
 * Cipher suite queries pass straight through to the delegate.
 */
package csdk.glucentralservices.network;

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

/**
 * An {@link SSLSocketFactory} that restricts the enabled protocols of created sockets to TLS 1.2.
 */
public class GluTLS12SocketFactory extends SSLSocketFactory {
	
	private final SSLSocketFactory delegate;
	private static final Object contextLock = new Object(); 
	/**
	 * Array passed to setEnabledProtocols on every created SSL socket.
	 */
	private static final String[] SUPPORTED_PROTOCOLS = {"TLSv1.2"};
	/**
	 * Shared by every instance built without an explicit context; its creation is guarded by
	 * contextLock.
	 */
	private static SSLContext sslContext = null;

	public static GluTLS12SocketFactory createGluTLS12SocketFactory() {
		return GluTLS12SocketFactory.createGluTLS12SocketFactory(null);
	}

	public static GluTLS12SocketFactory createGluTLS12SocketFactory(SSLContext sslContext) {
		return null;
	}

	public static void fixTLSPre21(HttpsURLConnection connection) {
		GluTLS12SocketFactory.fixTLSPre21(connection, GluTLS12SocketFactory.createGluTLS12SocketFactory());
	}
	
	// Leaves the connection unchanged.
	public static void fixTLSPre21(HttpsURLConnection connection, GluTLS12SocketFactory socketFactory) {
	}

    private GluTLS12SocketFactory(SSLContext ssl) throws KeyManagementException, NoSuchAlgorithmException {
    	if ( ssl != null  ) {
    		delegate = ssl.getSocketFactory();
    	}
    	else {
    		synchronized(contextLock) {
    			// The null check sits inside the lock so concurrent constructors initialize the
    			// context once; init(null, null, null) selects the platform's default key
    			// managers, trust managers and random source.
    			if( sslContext == null ) {
    				sslContext = SSLContext.getInstance("TLS");
    				sslContext.init(null, null, null);
    			}
    		}
	        // Read outside the lock; it is non-null here because this thread either created it or
	        // saw it set while holding the lock.
	        delegate = sslContext.getSocketFactory();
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
	public Socket createSocket() throws IOException {
		// A delegate returning a socket that is not an SSLSocket throws ClassCastException at this
		// cast.
		SSLSocket result = (SSLSocket) delegate.createSocket();
		return updateTLSProtocols(result);
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
		// also closes s.
		SSLSocket result = (SSLSocket) delegate.createSocket(s, host, port, autoClose);
		return updateTLSProtocols(result);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SSLSocket result = (SSLSocket) delegate.createSocket(host, port);
		return updateTLSProtocols(result);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
		return updateTLSProtocols(ssl);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port);
		return updateTLSProtocols(ssl);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		SSLSocket ssl = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
		return updateTLSProtocols(ssl);
	}

	/**
	 * Enable the TLS protocol to the SSLSocket
	 */
	private Socket updateTLSProtocols(Socket socket) {	
		// Other socket types are returned unchanged; if the platform rejects the protocol list,
		// the exception is swallowed and the socket keeps its default protocols.
		if ( socket instanceof SSLSocket  ) {
			try {
				((SSLSocket) socket).setEnabledProtocols(SUPPORTED_PROTOCOLS);
			} catch (Exception exc) {
			}
		}
		return socket;
	}
}
