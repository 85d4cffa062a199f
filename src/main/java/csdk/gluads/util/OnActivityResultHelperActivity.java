/*
 * Runs a caller-supplied action that needs an Activity, such as starting another activity for a
 * result, from inside this helper activity and hands the result back. register stores the starter
 * and callback under an id in a static map. When the activity is launched with that id as the "id"
 * intent extra, onCreate removes the entry and runs the starter with itself. The activity finishes
 * after passing the result to onActivityResult, or after onError if the starter throws. register
 * must therefore be called before the activity is launched.
 */
package csdk.gluads.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class for calling {@link Activity} methods which has {@link android.content.Intent} as a
 * parameter. Activity will call {@link Activity#finish} immediately after
 * {@link Activity#onActivityResult} will be called.
 */
public class OnActivityResultHelperActivity extends Activity {

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onError(Throwable e);
    }

    /**
     * Static so that an entry registered before launch can be found by the new activity instance.
     * Removing it in onCreate makes each registration usable only once.
     */
    private static final Map<String, StarterData> sCallbacks = new ConcurrentHashMap<String, StarterData>();
    private static final YLogger sLog = YLoggerFactory.getLogger(OnActivityResultHelperActivity.class);

    private Callback mCallback;

    public static void register(String id, ActivityForResultStarter starter, Callback callback) {
        Common.require(id != null, "id can't be null");
        Common.require(starter != null, "starter can't be null");
        Common.require(callback != null, "callback can't be null");

        // A non-empty map means earlier registrations were never consumed. That is only logged,
        // and registering the same id again replaces the old entry.
        int callbackCount = sCallbacks.size();
        if (callbackCount > 0) {
            sLog.w("ACTIVITY_RESULT.CALLBACK.ERROR", "count", callbackCount);
        }
        sCallbacks.put(id, new StarterData(starter, callback));
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Intent intent = getIntent();

        String senderId = null;
        if (intent != null) {
            senderId = intent.getStringExtra("id");
        }
        StarterData data = null;
        if (senderId != null) {
            // A missing id or an id with no entry leads to an immediate finish, with no callback
            // at all.
            data = sCallbacks.remove(senderId);
        }
        if (data != null) {
            mCallback = data.callback;
            try {
                data.starter.start(this);
            } catch (Exception e) {
                mCallback.onError(e);
                // Finishes right away, because a starter that failed to launch anything would
                // never produce a result.
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallback != null) {
            mCallback.onActivityResult(requestCode, resultCode, data);
        } else {
            // Reached only when no registration was matched; the activity still finishes so it
            // does not stay open.
            sLog.w("ACTIVITY_RESULT.CALLBACK.IGNORE");
        }
        finish();
    }

    public interface ActivityForResultStarter {
        void start(Activity activity);
    }

    private static class StarterData {
        public final ActivityForResultStarter starter;
        public final Callback callback;

        public StarterData(ActivityForResultStarter starter, Callback callback) {
            this.starter = starter;
            this.callback = callback;
        }
    }
}
