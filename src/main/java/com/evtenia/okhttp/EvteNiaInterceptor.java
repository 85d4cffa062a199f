/*
 * Routes each OkHttp 2 request one of three ways: straight down the chain, down the chain while an
 * HTTPMetrics timing is recorded, or re-sent over HttpURLConnection with the result rebuilt as an
 * OkHttp Response. intercept picks the way from the client's session and rewrite state.
 * proceedWithMetrics wraps a network body through the reflective source field, so the metric is
 * sent when reading ends, is cancelled or fails. reportMetrics and applyFlags then finish and send
 * the metric.
 */
package com.evtenia.okhttp;

import com.evtenia.speed.HTTPMethod;
import com.evtenia.speed.HTTPMetrics;
import com.evtenia.speed.PZLog;
import com.evtenia.speed.PZUtils;
import com.evtenia.speed.EvteNiaClient;
import com.evtenia.speed.ProxyInputStream;
import com.evtenia.speed.ProxyStreamListener;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.RealResponseBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.Okio;

public class EvteNiaInterceptor implements Interceptor {

    /**
     * Made accessible once in the static block so that proceedWithMetrics can replace the source
     * of each RealResponseBody it sees.
     */
    private static Class<?> realResponseBodyClass = null; // for watching for response streaming
    private static Field sourceField = null;

    static {

        try {
            realResponseBodyClass = RealResponseBody.class;
            sourceField = realResponseBodyClass.getDeclaredField("source");
            sourceField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
    }

    /**
     * Only membership is checked. With no rewrite config, a method missing here, such as PATCH,
     * skips metrics and goes straight down the chain.
     */
    private static final Map<String, HTTPMethod> methodMap = new HashMap<String, HTTPMethod>() {{
        put("GET", HTTPMethod.REQUEST_METHOD_GET);
        put("POST", HTTPMethod.REQUEST_METHOD_POST);
        put("PUT", HTTPMethod.REQUEST_METHOD_PUT);
        put("HEAD", HTTPMethod.REQUEST_METHOD_HEAD);
        put("DELETE", HTTPMethod.REQUEST_METHOD_DELETE);
    }};

    /**
     * Fills one HTTPMetrics that the listener below captures. It is created before the call, its
     * first byte is marked when proceed returns, and it is ended in reportMetrics either at once
     * or when the caller stops reading the body.
     */
    private Response proceedWithMetrics(Chain chain, Request request) throws IOException {

        final HTTPMetrics metrics = new HTTPMetrics(request.urlString());

        metrics.regexStatus = EvteNiaClient.getRegexStatus(request.urlString());
        metrics.isWhiteListed = EvteNiaClient.matchesAnyWhiteList(metrics.regexStatus);

        Response response;

        try {

            metrics.setRequestMethod(request.method());
            response = chain.proceed(request);

        } catch (IOException e) {

            // A failure before any response is recorded as an input-stream error, sent, and then
            // rethrown unchanged to the caller.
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
            // Left at its default when the header is absent. A value such as CACHE 200 or
            // CONDITIONAL_CACHE 304 sets it, while NETWORK 200 does not.
            metrics.isFromCache = responseSource.contains("CACHE");
        }

        RealResponseBody responseBody = null;

        if(response.body() instanceof RealResponseBody) {
            responseBody = (RealResponseBody)response.body();
        }

        if( responseBody != null ) {

            // The body's original stream is read through the proxy, which calls back with the byte
            // count and outcome. Each callback sets the status and then reports.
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
                // Swapping the private source makes the caller's reads of the body pass through
                // the proxy. If access is refused, the body stays unwrapped and no callback will
                // report it.
                sourceField.set(responseBody, Okio.buffer(Okio.source(is)));
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }

        } else { // not a real http response body, so transmission is already complete

            reportMetrics(metrics);
        }

        return response;
    }

    /**
     * Writes six booleans into pzflags at positions 0 to 5, with position 0 always true. The
     * session-succeeded and enabled values are read when the metric is reported, not when the
     * request was sent.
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
     * Shared end point of the failure, cancel, complete and non-streamed cases. Only a metric that
     * isComplete reports as unfinished is ended, flagged and sent.
     */
    private void reportMetrics(HTTPMetrics metrics) {
        if (metrics.isComplete() == false) {
            metrics.end();
            applyFlags(metrics);
            metrics.sendNonPZMetric(EvteNiaClient.instance);
        }
    }

    /**
     * Example path choices with no rewrite config: a GET on a valid session that has not succeeded
     * goes to proceedWithMetrics. The same GET after the session succeeded is re-sent over
     * HttpURLConnection, as is any request when a rewrite config exists. Everything else, such as
     * PATCH or an invalid session, goes down the chain untouched.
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
        HttpURLConnection conn = (HttpURLConnection) request.url().openConnection();
        // Each distinct header name is copied once, with the value Headers.get returns for it,
        // which is the last one added under that name.
        Headers headers = request.headers();
        for (String name : headers.names()) {
            conn.addRequestProperty(name, headers.get(name));
        }

        // Set before getOutputStream or getResponseCode connects, since the method cannot change
        // after that.
        conn.setRequestMethod(request.method());

        if (request.body() != null) {

            if (request.body().contentType() != null) {
                conn.setRequestProperty("Content-Type", request.body().contentType().toString());
            }

            // The body is written through an Okio sink and flushed so its buffered bytes reach the
            // connection. The stream is then closed before the response code is read.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(os));
            request.body().writeTo(bufferedSink);
            bufferedSink.flush();
            os.close();
        }

        int responseCode = conn.getResponseCode();
        Response response;

        // Codes 300 to 310, for example 302 or 304, drop the connection's result and send the same
        // request again through the OkHttp chain. Any other code, including 311 and above, is
        // rebuilt from the connection.
        if(responseCode >= 300 && responseCode <= 310) { // handling http redirect

            PZLog.d(EvteNiaInterceptor.class.getSimpleName(), "handling http redirect");

            response = chain.proceed(request);
        } else {

            // Try and read the response bytes and headers.
            Map<String, List<String>> respHeaders = conn.getHeaderFields();
            Response.Builder responseBuilder = new Response.Builder();

            responseBuilder.request(request).protocol(Protocol.HTTP_1_1).code(responseCode).message(conn.getResponseMessage());
            // A separate Headers copy for the body, which answers content type and length from its
            // own headers.
            Headers.Builder headerBuilder = new Headers.Builder();

            for (Map.Entry<String, List<String>> entry : respHeaders.entrySet()) {

                for (String value : entry.getValue()) {

                    // Skips null or empty names, which drops the status-line entry that
                    // HttpURLConnection lists under a null key.
                    if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null) {
                        responseBuilder.addHeader(entry.getKey(), value);
                        headerBuilder.add(entry.getKey(), value);
                    }
                }
            }

            // 2xx and 3xx bodies come from the input stream. Other codes use the error stream,
            // because getInputStream throws for 4xx and 5xx; an error without a body has no error
            // stream and gets an empty body.
            RealResponseBody body = new RealResponseBody(headerBuilder.build(), Okio.buffer(Okio.source(responseCode >= 200 && responseCode < 400 ? conn.getInputStream() : conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0]))));
            responseBuilder.body(body);
            PZLog.d(EvteNiaInterceptor.class.getSimpleName(), "Response message: " + conn.getResponseMessage());

            response = responseBuilder.build();

            long t2 = System.nanoTime();
            PZLog.d(EvteNiaInterceptor.class.getSimpleName(), String.format("Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));
        }

        return response;
    }
}
