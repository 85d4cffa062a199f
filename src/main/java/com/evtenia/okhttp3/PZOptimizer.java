/*
 * Keeps one OkHttpClient's timeouts and per-host concurrency in step with the network config.
 * applyTo stores the client and registers a listener with EvteNiaClient that copies each valid
 * config onto it.
 */
package com.evtenia.okhttp3;

import android.util.Log;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.evtenia.speed.EvteNiaClient;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * This class is used to update OkHttpClient objects
 * network request settings on the fly whenever the
 * network config is updated.
 */
public class PZOptimizer {

    /**
     * Read by the listener at each update, so a later applyTo on the same optimizer points earlier
     * listeners at the new client.
     */
    private OkHttpClient client;

    private static void makeAccessible(Field field) {
        field.setAccessible(true);
    }

    private static void setFieldValue(Object obj, Field field, Object value) throws IllegalAccessException {
        makeAccessible(field);
        field.set(obj, value);
    }

    public void applyTo(OkHttpClient targetClient) {
        this.client = targetClient;

        EvteNiaClient.setConfigListener(new PZConfigListener() {
            @Override
            public void onConfigUpdated(PZNetworkConfig config) {

                // OkHttpClient field changes when config updated
                if( client != null ) {
                    if (config.isValid()) {

                        try {
                            // OkHttp 3 clients have no timeout setters, so the private
                            // connectTimeout and readTimeout fields are written directly.
                            // getDeclaredField searches only the client's own class, so a subclass
                            // instance throws NoSuchFieldException, which is logged.
                            Field connectTimeoutMillis = client.getClass().getDeclaredField("connectTimeout");
                            setFieldValue(client, connectTimeoutMillis, config.getConnectTimeoutInMs());

                            Field readTimeoutMillis = client.getClass().getDeclaredField("readTimeout");
                            setFieldValue(client, readTimeoutMillis, config.getReadTimeoutInMs());

                            // The dispatcher is mutable and serves this client's calls, so the new
                            // per-host limit takes effect without rebuilding the client.
                            Dispatcher dispatcher = client.dispatcher();

                            if (dispatcher != null) {
                                dispatcher.setMaxRequestsPerHost(config.getConcurrency());
                            }

                        } catch (NoSuchFieldException e) {
                            Log.e(PZOptimizer.class.getSimpleName(), "couldn't set http config values to okhttp client. " + e.getLocalizedMessage());
                        } catch (IllegalAccessException e) {
                            Log.e(PZOptimizer.class.getSimpleName(), "couldn't set http config values to okhttp client. " + e.getLocalizedMessage());
                        }
                    }
                }
            }
        });
    }
}
