/*
 * Intercepts OkHttp 3 requests and either passes them on, sends them through the chain while
 * recording an HTTPMetrics timing, or re-sends them over HttpURLConnection and rebuilds the
 * response. intercept chooses the path. proceedWithMetrics adds body, cookie and User-Agent
 * headers itself, then swaps a proxy stream into the response body through the reflective source
 * field, so the metric is sent when reading ends, is cancelled or fails. The static block fixes
 * the body class to wrap and the RealResponseBody constructor that fits the detected OkHttp
 * version. Both sending paths load and save cookies through the same CookieJar.
 */
package com.evtenia.okhttp3;

import com.evtenia.speed.HTTPMethod;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.PZLog;
import com.evtenia.speed.PZUtils;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.ProxyInputStream;
import com.evtenia.speed.ProxyStreamListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Version;
import okhttp3.internal.http.RealResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class EvteNiaInterceptor implements Interceptor {
    /**
     * Body type whose source field is replaced: an instrumented prebuffered response body class
     * when it is on the classpath, otherwise RealResponseBody. Both this and sourceField are fixed
     * once in the static block.
     */
    private static Class<?> prebufferedBodyClass = null;
    private static Field sourceField = null;
    /**
     * True for OkHttp 3.9 or later. It selects both the constructor looked up below and the
     * argument list passed to it in intercept.
     */
    private static final boolean useOkHttp39Constructor;
    private static final Constructor<RealResponseBody> responseBodyConstructor;

    /**
     * With NO_COOKIES, loading yields no cookies, and the identity checks below skip saving.
     */
    private CookieJar cookieJar = CookieJar.NO_COOKIES;
    static {

        // Tries the instrumented class first. A missing class or field is ignored so the next
        // block can fall back.
        try {
            // look for the New Relic instrumented okhttp3 response body class
            prebufferedBodyClass = Class.forName("com.newrelic.agent.android.instrumentation.okhttp3.PrebufferedResponseBody");
            sourceField = prebufferedBodyClass.getDeclaredField("source");
            sourceField.setAccessible(true);

        } catch (ClassNotFoundException | NoSuchFieldException e) {
            // failed; no problem
        }

        try {

            // The fallback runs only when the first lookup found no class. The assignment comes
            // before getDeclaredField, so the class is set even if the field lookup then fails.
            if (prebufferedBodyClass == null) {
                // default to looking for the OkHttp RealResponseBody body
                prebufferedBodyClass = RealResponseBody.class;
                sourceField = prebufferedBodyClass.getDeclaredField("source");
                sourceField.setAccessible(true);
            }
        } catch (NoSuchFieldException e) {
        }

        // pick the RealResponseBody constructor matching the okhttp3 version

        String okHttp3Version = PZUtils.getOkHttp3Version();

        // version number is in the form of okhttp/major.minor.(...)

        String [] versions = okHttp3Version.replace("okhttp/","").split("\\.");

        // Example: "okhttp/3.12.1" splits into 3, 12 and 1 and gives true, as does "okhttp/4.0.0";
        // "okhttp/3.8.0" gives false. The version needs at least numeric major and minor parts, or
        // parseInt or the array index throws during class setup.
        useOkHttp39Constructor =
                Integer.parseInt(versions[0]) < 3 ||
                        Integer.parseInt(versions[0]) == 3 && Integer.parseInt(versions[1]) < 9 ? false : true;

        Constructor<RealResponseBody> constructor = null;

        // Only public constructors are searched. If no signature matches, the constructor stays
        // null and a severe error is logged instead of class loading failing.
        try {
            if(useOkHttp39Constructor) {
                // okhttp 3.9+
                constructor = RealResponseBody.class.getConstructor(String.class,long.class,BufferedSource.class);
                PZLog.d(EvteNiaInterceptor.class.getSimpleName(),"found okhttp 3.9+ : " + okHttp3Version);
            } else {
                constructor = RealResponseBody.class.getConstructor(Headers.class,BufferedSource.class);
                PZLog.d(EvteNiaInterceptor.class.getSimpleName(),"found okhttp 3.8- : " + okHttp3Version);
            }

        } catch (NoSuchMethodException e2) {
            PZLog.e(EvteNiaInterceptor.class.getSimpleName(),"severe error: found unsupported okhttp version");
        }

        responseBodyConstructor = constructor;
    }

    private static final Map<String, HTTPMethod> methodMap = new HashMap<String, HTTPMethod>() {{
        put("GET", HTTPMethod.REQUEST_METHOD_GET);
        put("POST", HTTPMethod.REQUEST_METHOD_POST);
        put("PUT", HTTPMethod.REQUEST_METHOD_PUT);
        put("HEAD", HTTPMethod.REQUEST_METHOD_HEAD);
        put("DELETE", HTTPMethod.REQUEST_METHOD_DELETE);
    }};

    public EvteNiaInterceptor() {
    }

    /**
     * Both the metrics path and the HttpURLConnection path load cookies from this jar and save
     * cookies to it.
     */
    public EvteNiaInterceptor(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    /**
     * Builds a Cookie header value from name=value pairs joined by a semicolon and space, dropping
     * other cookie attributes. For example, a=1 and b=2 give a=1; b=2.
     */
    private String joinCookies(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);

            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }

        return cookieHeader.toString();
    }

    /**
     * Sends a copy of the request through the chain with one HTTPMetrics that the listener below
     * captures. The metric is ended in reportMetrics: at once on failure or for bodies of other
     * types, otherwise later from the proxy stream's callbacks.
     */
    private Response proceedWithMetrics(Chain chain, Request request) throws IOException {

        final HTTPMetrics metrics = new HTTPMetrics(request.url().toString());

        metrics.regexStatus = EvteNiaClient.getRegexStatus(request.url().toString());
        metrics.isWhiteListed = EvteNiaClient.matchesAnyWhiteList(metrics.regexStatus);

        Response response;

        try {
            metrics.setRequestMethod(request.method());

            // The builder edits a copy, so the cookie lookup and the User-Agent check below still
            // read the original request.
            Request.Builder builder = request.newBuilder();
            RequestBody body = request.body();

            if (body != null) {
                MediaType contentType = body.contentType();

                if (contentType != null) {
                    builder.header("Content-Type", contentType.toString());
                }

                long contentLength = body.contentLength();

                // A known length such as 512 sets Content-Length: 512 and removes
                // Transfer-Encoding. A length of -1 means unknown: it switches to chunked encoding
                // and removes any Content-Length, so the two headers are never sent together.
                if (contentLength != -1L) {
                    builder.header("Content-Length", Long.toString(contentLength));
                    builder.removeHeader("Transfer-Encoding");
                } else {
                    builder.header("Transfer-Encoding", "chunked");
                    builder.removeHeader("Content-Length");
                }
            }

            List<Cookie> cookies = cookieJar.loadForRequest(request.url());

            if (!cookies.isEmpty()) {
                builder.header("Cookie", joinCookies(cookies));
            }

            // Added only when the caller set none; Version.userAgent gives the OkHttp library's
            // own agent string.
            if (request.header("User-Agent") == null) {
                builder.header("User-Agent", Version.userAgent());
            }

            // Trigger the content download
            response = chain.proceed(builder.build());

        } catch (IOException e) {
            // Failure before any response counts as an input-stream error; it is sent, then the
            // exception is rethrown unchanged.
            metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
            metrics.conditions = HTTPMetrics.PZFailureReason.kPZErrorInputStream.ordinal();
            reportMetrics(metrics);

            throw e;
        }

        metrics.firstByteReceived();
        metrics.httpStatusCode = response.code();

        // Determine if the request was served from cache
        String responseSource = response.header("OkHttp-Response-Source");

        if(responseSource != null) {
            // Stays at its default without the header; any value containing CACHE, such as CACHE
            // 200, sets it.
            metrics.isFromCache = responseSource.contains("CACHE");
        }

        ResponseBody responseBody = response.body();
        Object streamingBody = null;

        // Only instances of the class chosen in the static block are wrapped. A body of any other
        // type is reported immediately below.
        if(prebufferedBodyClass.isInstance(responseBody)) {
            streamingBody = prebufferedBodyClass.cast(response.body());
        }

        // Set-Cookie headers are saved before the body is wrapped, and only when a jar was
        // supplied. A response with none saves nothing.
        if (cookieJar != CookieJar.NO_COOKIES) {
            List<Cookie> cookies1 = Cookie.parseAll(request.url(), response.headers());
            if (!cookies1.isEmpty()) {
                cookieJar.saveFromResponse(request.url(), cookies1);
            }
        }

        if( streamingBody != null ) {

            // The original body stream is read through the proxy, which reports the byte count and
            // outcome to these callbacks; each sets the status and reports.
            ProxyInputStream is = new ProxyInputStream(responseBody.source().inputStream(), new ProxyStreamListener() {
                @Override
                public void onCancelled(long bytes, HTTPMetrics.PZCancelReason reason) {
                    PZLog.d("EvteNiaInterceptor", "onCancelled");
                    metrics.conditions = reason.ordinal();
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZCanceled;
                    reportMetrics(metrics);
                }

                @Override
                public void onComplete(long bytes) {
                    PZLog.d("EvteNiaInterceptor", "onComplete");
                    metrics.bytesReceived = bytes;
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZEnded;
                    reportMetrics(metrics);
                }

                @Override
                public void onError(Exception exception, long bytes, HTTPMetrics.PZFailureReason reason) {
                    PZLog.d("EvteNiaInterceptor", "onError");
                    metrics.statusCode = HTTPMetrics.PZRequestStatus.kPZFailed;
                    metrics.conditions = reason.ordinal();
                    reportMetrics(metrics);
                }
            });

            try {
                // Replacing the private source makes the caller's reads pass through the proxy. An
                // access failure is ignored, leaving the body unwrapped and unreported.
                sourceField.set(streamingBody, Okio.buffer(Okio.source(is)));
            } catch (IllegalAccessException ex) {
            }

        } else { // not a real http response body, so transmission is already complete

            reportMetrics(metrics);
        }

        return response;
    }

    /**
     * Fills positions 0 to 5 of pzflags, with position 0 always true. The session and enabled
     * states are read at report time.
     */
    private void applyFlags(HTTPMetrics metrics) {

        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 0, true);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 1, metrics.isWhiteListed);
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 2, EvteNiaClient.isSessionSucceeded());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 3, EvteNiaClient.isEnabled());
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 4, metrics.isGetRequest());
        // bit 5 indicates whether the request had been served from local cache or not. Will be set
        // if served from cache.
        metrics.pzflags = PZUtils.setBit(metrics.pzflags, 5, metrics.isFromCache);
    }

    /**
     * Common end of every metrics outcome. Only a metric that isComplete reports as unfinished is
     * ended, flagged and sent.
     */
    private void reportMetrics(HTTPMetrics metrics) {
        if (metrics.isComplete() == false) {
            metrics.end();
            applyFlags(metrics);
            metrics.sendNonPZMetric(EvteNiaClient.instance);
        }
    }

    /**
     * With no rewrite config, a valid session and a listed method, the request goes to
     * proceedWithMetrics until the session has succeeded and to HttpURLConnection after that.
     * Other requests without a rewrite config go down the chain untouched. With a rewrite config,
     * every request takes the HttpURLConnection path.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        long t1 = System.nanoTime();
        PZLog.d(EvteNiaInterceptor.class.getSimpleName(), String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));

        boolean hasRewriteConfig = EvteNiaClient.hasRewriteConfig();

        if (!hasRewriteConfig && EvteNiaClient.isSessionValid() && methodMap.containsKey(request.method())) {
            if (!EvteNiaClient.isSessionSucceeded()) {
                return proceedWithMetrics(chain, request);
            }
        } else if (!hasRewriteConfig) {
            return chain.proceed(request);
        }

        // the remaining requests are sent over HttpURLConnection
        HttpURLConnection conn = (HttpURLConnection) request.url().url().openConnection();
        // Each header name is copied once, with the last value Headers.get returns for it.
        Headers headers = request.headers();

        for (String name : headers.names()) {
            conn.addRequestProperty(name, headers.get(name));
        }

        // Cookies are added by hand because HttpURLConnection does not read the OkHttp jar.
        List<Cookie> cookies1 = cookieJar.loadForRequest(request.url());
        if (!cookies1.isEmpty()) {
            conn.addRequestProperty("Cookie", joinCookies(cookies1));
        }

        conn.setRequestMethod(request.method());

        if (request.body() != null) {

            if (request.body().contentType() != null) {
                conn.setRequestProperty("Content-Type", request.body().contentType().toString());
            }

            // The body is written through an Okio sink and flushed, and the stream is closed
            // before getResponseCode waits for the reply.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();

            BufferedSink bufferedSink = Okio.buffer(Okio.sink(os));

            request.body().writeTo(bufferedSink);
            bufferedSink.flush();
            os.close();
        }

        int responseCode = conn.getResponseCode();
        Response response;

        // For 300 to 310, such as 302 or 304, the connection's reply is dropped and the request is
        // sent again through the chain. Codes outside that range are rebuilt from the connection.
        if(responseCode >= 300 && responseCode <= 310) { // handling http redirect

            PZLog.d(EvteNiaInterceptor.class.getSimpleName(), "handling http redirect");

            response = chain.proceed(request);
        } else {

            // Try and read the response bytes and headers.
            Map<String, List<String>> respHeaders = conn.getHeaderFields();
            Response.Builder responseBuilder = new Response.Builder();

            responseBuilder.request(request).protocol(Protocol.HTTP_1_1).code(responseCode).message(conn.getResponseMessage());
            Headers.Builder headerBuilder = new Headers.Builder();

            for (Map.Entry<String, List<String>> entry : respHeaders.entrySet()) {

                for (String value : entry.getValue()) {

                    // Null or empty names are skipped, which excludes the status line that
                    // HttpURLConnection lists under a null key.
                    if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null) {
                        responseBuilder.addHeader(entry.getKey(), value);
                        headerBuilder.add(entry.getKey(), value);
                    }
                }
            }

            // Built here for cookie parsing; the pre-3.9 constructor call below builds the headers
            // again.
            Headers responseHeaders = headerBuilder.build();

            if (cookieJar != CookieJar.NO_COOKIES) {
                List<Cookie> cookies = Cookie.parseAll(request.url(), responseHeaders);
                if (!cookies.isEmpty()) {
                    cookieJar.saveFromResponse(request.url(), cookies);
                }
            }

            // 2xx and 3xx use the input stream. Other codes use the error stream, because
            // getInputStream throws for 4xx and 5xx; an error without a body has no error stream
            // and gets an empty body.
            BufferedSource buffer = Okio.buffer(Okio.source(responseCode >= 200 && responseCode < 400 ? conn.getInputStream() : conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0])));

            try {

                // For 3.9 and later, the body takes the Content-Type value and the connection's
                // content length (-1 when unknown), boxed as Integer and widened to long by
                // reflection. Older versions take the Headers object. Any failure is logged, and
                // the response is then built without a body.
                responseBuilder.body(useOkHttp39Constructor ?
                        responseBodyConstructor.newInstance(headerBuilder.get("Content-Type"), Integer.valueOf(conn.getContentLength()) ,buffer) :
                        responseBodyConstructor.newInstance(headerBuilder.build(),buffer));

            } catch (Exception ex) {
                PZLog.e(EvteNiaInterceptor.class.getSimpleName(), "unexpected error:" + ex.toString());
            }

            // Read again and replaced with empty text when null, overriding the message set on the
            // builder earlier, so build() gets a non-null message.
            String responseMessage = conn.getResponseMessage();

            responseMessage = (responseMessage == null) ? "" : responseMessage;

            response = responseBuilder.message(responseMessage).build();

            long t2 = System.nanoTime();
            PZLog.d(EvteNiaInterceptor.class.getSimpleName(), String.format("Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));
        }

        return response;
    }
}
