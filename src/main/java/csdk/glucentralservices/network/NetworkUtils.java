/*
 * Blocking HTTPS helpers that open a connection, send an optional body, and then either buffer the
 * response or stream it into a file. Both public request methods share openConnection, and both
 * close the stream and disconnect in finally. They report failures through NetworkResponse with
 * code -1 and the exception rather than throwing. copyData moves bytes in 16 KiB chunks until end
 * of stream.
 */
package csdk.glucentralservices.network;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class NetworkUtils {

	/**
	 * Connect timeout only; the read timeout comes from each caller's responseTimeout.
	 */
	private static final int REQUEST_TIME_OUT_MS = 3000;

	/**
	 * Runs HTTP request using INTERNET Android permission.
	 */
	public static NetworkResponse sendRequest( String method, URL url, Map<String, String> requestHeaders, String body, 
			long responseTimeout ) {
		HttpsURLConnection con = null;
		InputStream s = null;
		try {
			con = openConnection(method, url, requestHeaders, body,
					responseTimeout);
			// Blocks until the status line arrives, bounded by the read timeout.
			int responseCode = con.getResponseCode();
			// Codes of 400 and above read the error stream, so error bodies are still returned
			// together with their code.
			if (responseCode >= 400) { // error response
				s = con.getErrorStream();
			} else {
				s = con.getInputStream();
			}
			byte[] bytes = readAsByteArrayAndClose(s);
			final Map<String, List<String>> headers = con.getHeaderFields();
			// Headers are read after the body and before finally disconnects.
			return new NetworkResponse(responseCode, bytes, headers, null);
		} catch (SSLHandshakeException she) {
			// General handling for SSL errors (untrusted cert, TLS issues etc.)
			System.out.println("SSLHandshakeException occurred: " + she.getMessage());
			Throwable cause = she.getCause();
			if (cause != null) {
				System.out.println("Cause: " + cause.getMessage());
			}
			she.printStackTrace();
			// Handshake failures get extra logging but are returned like other errors, with code
			// -1 and the exception.
			return new NetworkResponse(-1, null, null, she);
		} catch (Exception e) {
			// Log the exception type for debugging
			System.out.println("Exception type: " + e.getClass());
			return new NetworkResponse(-1, null, null, e);
		} finally {
			close(s);
			if (con != null) {
				con.disconnect();
			}
		}
	}

    /**
     * Runs HTTP request and saves response body in given File.
     */
	public static NetworkResponse downloadIntoFile( URL url, File file, 
			long responseTimeout ) {
		HttpsURLConnection con = null;
		InputStream s = null;
		try {
			con = openConnection("GET", url, Collections.<String, String> emptyMap(), null, responseTimeout);
			final int responseCode = con.getResponseCode();

			// Non-2xx codes return the status without touching the file; for example, a 404 gives
			// code 404 and a null exception.
			if (responseCode < 200 || responseCode >= 300)
				return new NetworkResponse(responseCode, null, null, null);
			s = con.getInputStream();
			// A failure mid-copy leaves a partially written file and returns -1.
			copyIntoFile(s, file);
			return new NetworkResponse(responseCode, null, null, null);
		} catch (Exception e) {
			return new NetworkResponse(-1, null, null, e);
		} finally {
			close(s);
			if (con != null) {
				con.disconnect();
			}
		}
	}
	
	public static void copyData( InputStream input, OutputStream output ) throws IOException {
		// Copies until read returns -1; a zero-byte read simply loops again.
		final byte[] buffer = new byte[16*1024];
		for( ; ; ) {
			final int nRead = input.read(buffer);
			if( nRead < 0 )
				return;
			output.write(buffer, 0, nRead);
		}
	}
	
	public static void copyIntoFile( InputStream input, File file ) throws IOException {
		// Opening the stream truncates an existing file or creates a new one.
		final OutputStream f = new FileOutputStream(file);
		try {
			copyData(input, f);
		} finally {
			f.close();
		}
	}

	private static HttpsURLConnection openConnection( String method, URL url, Map<String, String> requestHeaders, String body,
                                                      long responseTimeout ) throws IOException {
		// Only POST and PUT send the body; for those methods a null body throws
		// NullPointerException, which callers turn into code -1.
		final boolean hasBody = TextUtils.equals(method, "POST") || TextUtils.equals(method, "PUT");
		final HttpsURLConnection con = (HttpsURLConnection)url.openConnection();

		GluTLS12SocketFactory.fixTLSPre21(con);

		con.setRequestMethod(method);
		// requestHeaders must not be null; downloadIntoFile passes an empty map.
		for( Map.Entry<String, String> e : requestHeaders.entrySet() )
			con.setRequestProperty(e.getKey(), e.getValue());
		con.setAllowUserInteraction(false);
		con.setConnectTimeout(REQUEST_TIME_OUT_MS);
		// The cast narrows the caller's long value to int milliseconds.
		con.setReadTimeout((int)responseTimeout);
		con.setUseCaches(false);
		if( hasBody ) {
			con.setDoOutput(true);
			con.connect();
			final OutputStream os = con.getOutputStream();
			try {
				// The body is sent as UTF-8, and its stream is closed before the response is read.
				os.write(body.getBytes("UTF-8"));
			} finally {
				os.close();
			}
		} else {
			con.connect();
		}
		return con;
	}

	private static byte[] readAsByteArrayAndClose( InputStream input ) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyData(input, out);
			return out.toByteArray();
		} finally {
			// Only the in-memory buffer is closed here; the input stays open until the caller's
			// finally closes it.
			out.close();
		}
	}

	private static void close( Closeable c ) {
		if( c == null )
			return;
		try {
			// Close failures are dropped so they never replace the response or exception already
			// chosen.
			c.close();
		} catch( IOException e ) {
			// ignore
		}
	}

}
