/*
 * Sends one HTTPS request with an optional UTF-8 body and collects the status, body bytes and
 * nonce header into a NetworkResponse. Any IOException during connect, write or read becomes a
 * response with code -1 instead of being thrown.
 */
package com.nordanix.plugins.gluanalytics.network;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {

    public static NetworkResponse sendRequest(String method, URL url, Map<String, String> headers, String data,
                                              int timeout) {
        HttpsURLConnection connection = null;
        // Only POST and PUT write a body, and for them data must be non-null or getBytes throws.
        boolean hasData = TextUtils.equals(method, "POST") || TextUtils.equals(method, "PUT");

        try {
            // The URL must be HTTPS: any other connection type fails this cast with a
            // ClassCastException, which the IOException handler does not catch.
            connection = (HttpsURLConnection)url.openConnection();
            GluTLS12SocketFactory.fixTLSPre21(connection);

            connection.setRequestMethod(method);

            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }

            connection.setAllowUserInteraction(false);
            // Zero or negative leaves the connection's default timeouts; a positive value is used
            // for both connect and read.
            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }

            connection.setUseCaches(false);

            if (hasData) {
                connection.setDoOutput(true);
                connection.connect();
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(data.getBytes("UTF-8"));
                } finally {
                    output.close();
                }
            } else
                connection.connect();

            int responseCode = connection.getResponseCode();
            InputStream responseStream = null;
            byte[] bodyBytes;
            try {
                // For status 400 and above, the body comes from the error stream, which can be
                // null and then gives an empty body; for example, a 404 with no body returns code
                // 404 and zero bytes.
                if (responseCode >= 400)
                    responseStream = connection.getErrorStream();
                else
                    responseStream = connection.getInputStream();
                bodyBytes = responseStream != null ? readAsByteArrayAndClose(responseStream) : new byte[0];
            } finally {
                // The read helper already closes the stream, so this second close has no effect on
                // an already closed stream.
                if (responseStream != null)
                    responseStream.close();
            }

            // The nonce is null when the response has no such header.
            return new NetworkResponse(responseCode, bodyBytes, connection.getHeaderField("nonce"), null);

        } catch (IOException ex) {
            return new NetworkResponse(-1, null, null, ex);
        } finally {
            // Runs on success and failure, after the response has been fully read.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readAsStringAndClose(InputStream stream) throws IOException {
        Reader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

            while (true) {
                int read = reader.read(buf);
                if (read < 0)
                    break;
                sb.append(buf, 0, read);
            }

            return sb.toString();
        } finally {
            if (reader != null)
                reader.close();
            stream.close();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, and closes both streams even on failure.
     */
    private static byte[] readAsByteArrayAndClose(InputStream stream) throws IOException {
        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];

            while (true) {
                int read = stream.read(buf);
                if (read < 0)
                    break;
                stream2.write(buf, 0, read);
            }

            return stream2.toByteArray();
        } finally {
            stream2.close();
            stream.close();
        }
    }
}
