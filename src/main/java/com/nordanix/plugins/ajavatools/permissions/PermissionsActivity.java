/*
 * Keeps a static registry of pending permission requests keyed by string id, and runs each one
 * inside this activity. A caller first registers a starter and a callback under an id, then
 * launches this activity with that id in the "id" intent extra; register must come first. onCreate
 * removes the matching entry, stores its callback and runs the starter with this activity, which
 * begins the request. The result arrives in onRequestPermissionsResult, goes to the stored
 * callback, and the activity finishes, so each instance serves one request. An unknown id, or a
 * starter that throws, ends the activity at once.
 */
package com.nordanix.plugins.ajavatools.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.config.CoreUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to request permissions.
 */
public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Static and shared by every instance, so a registration made before the activity exists is
     * found by it later; onCreate removes entries, so each registration is consumed at most once.
     */
    private static final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(PermissionsActivity.class);

    /**
     * Set only when onCreate found a registered request, and stays null otherwise.
     */
    private Callback callback;

    /**
     * Registers a callback (a.k.a. permission request).
     */
    public static void register(String id, ActivityForResultStarter starter, Callback callback) {
        CoreUtils.checkArgument(id != null, "id can't be null");
        CoreUtils.checkArgument(starter != null, "starter can't be null");
        CoreUtils.checkArgument(callback != null, "callback can't be null");

        // Counts registrations no onCreate has consumed yet, before adding this one; with two left
        // over it logs "2 callbacks possibly got stuck". Registering an id that is already present
        // replaces that entry rather than adding one.
        int pending = pendingRequests.size();
        if (pending > 0) {
            logger.warn("{} callbacks possibly got stuck", pending);
        }

        //just put() - we don't care if someone already registered it
        pendingRequests.put(id, new PendingRequest(starter, callback));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String id = (intent != null) ? intent.getStringExtra("id") : null;
        // Removing instead of reading means a later onCreate with the same intent finds nothing
        // and finishes without running the starter again.
        PendingRequest request = (id != null) ? pendingRequests.remove(id) : null;

        if (request != null) {
            callback = request.callback;

            try {
                // The starter receives this activity, so the permission result it triggers comes
                // back to onRequestPermissionsResult below.
                request.starter.start(this);
            }
            catch (Exception e) {
                // A failing starter goes to onError instead, and no permission result follows for
                // this request.
                callback.onError(e);
                finish();
            }
        }
        else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (callback != null) {
            callback.onRequestPermissionsResult(requestCode, permissions, results);
        }
        else {
            logger.warn("Callback is null - ignoring");
        }

        // Finishes after every result, whether or not a callback was present.
        finish();
    }

    public interface ActivityForResultStarter {

        /**
         * Starts the {@link Activity} which expects result.
         */
        public void start(Activity activity);
    }

    public interface Callback {

        public void onError(Throwable tr);

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results);
    }

    /**
     * Pairs the starter with the callback that should receive its outcome, stored together under
     * one id.
     */
    static class PendingRequest {

        public final ActivityForResultStarter starter;
        public final Callback callback;

        public PendingRequest(ActivityForResultStarter starter, Callback callback) {
            this.starter = starter;
            this.callback = callback;
        }
    }
}
