/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the outcome as a
 * NetworkResponse holding the status code, the raw body bytes and the "nonce" response header.
 * Only POST and PUT write the request string, encoded as UTF-8, before the reply is read. Any
 * IOException along the way becomes a response with code -1, no body and the exception, and the
 * connection is disconnected in every case.
 */
package csdk.gluiap.network;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class NetworkUtils {
    public static NetworkResponse sendRequest(
            String type,
            URL url,
            Map<String, String> headers,
            String request,
            int timeoutMS) {
        HttpURLConnection conn = null;
        NetworkResponse result;

        // TextUtils.equals accepts null and compares case-sensitively, so a null or lower-case
        // method sends no body.
        boolean hasBody = TextUtils.equals(type, "POST") || TextUtils.equals(type, "PUT");

        try {
            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod(type);
                if (null != headers) {
                    for (Map.Entry<String, String> e : headers.entrySet()) {
                        conn.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
                conn.setAllowUserInteraction(false);
                // The same millisecond value bounds connecting and each read separately; 0 means
                // no timeout.
                conn.setConnectTimeout(timeoutMS);
                conn.setReadTimeout(timeoutMS);
                conn.setUseCaches(false);

                if (hasBody) {
                    conn.setDoOutput(true);
                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    try {
                        // request must not be null when hasBody is true, because a
                        // NullPointerException is not caught by the IOException handler and leaves
                        // the method.
                        os.write(request.getBytes("UTF-8"));
                    } finally {
                        os.close();
                    }
                } else {
                    conn.connect();
                }

                int statusCode = conn.getResponseCode();
                byte[] body;
                InputStream is = null;

                try {
                    // HTTP_BAD_REQUEST is 400, so a 404 or 500 body comes from the error stream
                    // and a 200 or 204 body comes from the normal stream.
                    if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        is = conn.getErrorStream();
                    } else {
                        is = conn.getInputStream();
                    }
                    body = readAsByteArrayAndClose(is);
                } finally {
                    if (null != is) {
                        is.close();
                    }
                }

                // getHeaderField returns null when the server sends no nonce header.
                result = new NetworkResponse(statusCode, body, conn.getHeaderField("nonce"), null);
            } catch (IOException e) {
                // Code -1 marks a transport failure, as distinct from any HTTP status.
                result = new NetworkResponse(-1, null, null, e);
            }
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }

        return result;
    }

    private static String readAsStringAndClose(final InputStream is) throws IOException {
        Reader in = null;
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            in = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
            while ((len = in.read(buffer)) >= 0) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } finally {
            if (null != in) {
                in.close();
            }
            is.close();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. It closes the source stream
     * even when reading fails, so any later close by the caller is a repeat.
     */
    private static byte[] readAsByteArrayAndClose(final InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } finally {
            baos.close();
            is.close();
        }
    }
}
