package com.evtenia.okhttp;

import com.evtenia.speed.PZConfigListener;
import com.evtenia.speed.PZNetworkConfig;
import com.evtenia.speed.EvteNiaClient;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * This class is used to update OkHttpClient objects
 * network request settings on the fly whenever the
 * network config is updated.
 */
public class PZOptimizer {

    private OkHttpClient client;

    public void applyTo(OkHttpClient targetClient) {
        this.client = targetClient;

        // The listener reads the client field at every update, so a later applyTo on this instance
        // retargets it to the newest client.
        EvteNiaClient.setConfigListener(new PZConfigListener() {
            @Override
            public void onConfigUpdated(PZNetworkConfig config) {

                // OkHttpClient field changes when config updated
                if( client != null ) {
                    // An invalid config changes nothing, so the client keeps its earlier timeouts
                    // and per-host limit.
                    if (config.isValid()) {

                        client.setConnectTimeout(config.getConnectTimeoutInMs(), TimeUnit.MILLISECONDS);
                        client.setReadTimeout(config.getReadTimeoutInMs(), TimeUnit.MILLISECONDS);

                        Dispatcher dispatcher = client.getDispatcher();

                        if (dispatcher != null) {
                            // The dispatcher is changed in place, so the new per-host limit
                            // applies without rebuilding the client.
                            dispatcher.setMaxRequestsPerHost(config.getConcurrency());
                        }
                    }
                }
            }
        });
    }
}
