// Stand-in for the Facebook SDK's dialog base: a dialog starts the Facebook activity for a result
// (request code 64206, the one the game routes to Facebook) and reads the result it sends back:
// RESULT_OK with the result's extras, RESULT_OK with an "error" extra, or RESULT_CANCELED.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION = "com.facebook.DIALOG";

    private final Activity mActivity;
    private CallbackManager mCallbackManager;
    private FacebookCallback<RESULT> mCallback;

    protected FacebookDialogBase(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        mCallbackManager = callbackManager;
        mCallback = callback;
    }

    public void show(CONTENT content) {
        start(mActivity, dialogName(), toExtras(content), mCallbackManager, mCallback, this::toResult);
    }

    protected abstract String dialogName();

    protected abstract Bundle toExtras(CONTENT content);

    protected abstract RESULT toResult(Bundle extras);

    public interface ResultParser<R> {
        R parse(Bundle extras);
    }

    /** Starts the Facebook activity named {@code dialog} and reports its result to the callback. */
    public static <R> void start(Activity activity, String dialog, Bundle extras, CallbackManager callbackManager,
                                 FacebookCallback<R> callback, ResultParser<R> parser) {
        Intent intent = new Intent(ACTION).putExtra("dialog", dialog).putExtras(extras);
        activity.startActivityForResult(intent, REQUEST_CODE);
        if (callbackManager == null) {
            return;
        }
        callbackManager.expectResult(REQUEST_CODE, (resultCode, data) -> {
            if (callback == null) {
                return;
            }
            Bundle result = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || result.containsKey("error")) {
                callback.onError(new FacebookException(result.getString("error", "result code " + resultCode)));
            } else {
                callback.onSuccess(parser.parse(result));
            }
        });
    }
}
