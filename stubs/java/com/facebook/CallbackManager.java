// Stand-in for the Facebook SDK's CallbackManager: hands an activity result to the dialog or login
// that started the activity with that request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> mPending = new HashMap<>();

    /** Called by a dialog or login that has just started its activity with this request code. */
    public void expectResult(int requestCode, Callback callback) {
        mPending.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = mPending.remove(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
