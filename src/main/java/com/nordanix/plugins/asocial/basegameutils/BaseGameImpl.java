package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that integrates a game with the GameHelper library.
 *
 * Sign in is initiated by calling GameHelper.beginUserInitiatedSignIn(); the outcome is reported
 * through onSignInSucceeded() or onSignInFailed().
 *
 * NOTE: the GameHelper is created with the activity passed to onCreate().
 */
public abstract class BaseGameImpl implements GameHelper.GameHelperListener {
    private final static Logger mLogger = LoggerFactory.getLogger(BaseGameImpl.class.getName());
    private static String mDebugTag = BaseGameImpl.class.getSimpleName();

    /*
     * API INTEGRATION SECTION. This section contains the code that integrates the game with the
     * GameHelper library.
     */
    public GameHelper mHelper;
    public static BaseGameImpl instance;
    private static Activity mCurrentActivity;
    protected boolean mHasSignInFailedAlreadyCalled = false;

    // what clients are we requesting?
    protected int mRequestedClients = CLIENT_GAMES;

    // enable debug logs?
    protected boolean mDebugLog = false;

    protected void setRequestedClients(int requestedClients) {
        mRequestedClients = requestedClients;
    }

    /**
     * Lazily builds the helper from the activity stored by onCreate(); before onCreate() that
     * activity is null. Later changes to the requested clients do not rebuild an existing helper.
     */
    public GameHelper getGameHelper() {
        if (null == mHelper) {
            mHelper = new GameHelper(mCurrentActivity, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }

    /**
     * init
     */
    public void onCreate(int requestedClients, Activity activity, boolean enableDebugLog) {
        mLogger.trace("onCreate({}, {}, {})", requestedClients, activity, enableDebugLog);

        // Publishes this object through the static field, so the most recent onCreate() call
        // replaces any earlier instance.
        instance = this;

        mCurrentActivity = activity;

        mDebugLog = enableDebugLog;

        // locally cache the requested clients for later
        setRequestedClients(requestedClients);

        // The helper may already exist from an earlier getGameHelper() call; in that case it keeps
        // the activity and client set it was first built with.
        if (mHelper == null) {
            getGameHelper();
        }

        // setup() must run before onStart() below, which hands the activity to the helper.
        mHelper.setup(this);

        if (mDebugLog) {
            mHelper.enableDebugLog(mDebugLog, mDebugTag);
        }

        // Starts the helper straight away instead of waiting for the activity's own onStart
        // callback.
        onStart();
    }

    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        mHelper.onActivityResult(requestCode, responseCode, intent);
    }

    protected void onStart() {
        mHelper.onStart(mCurrentActivity);
    }

    /**
     * Static, so a stop recorded by one instance is seen by every instance until onResume() clears
     * it.
     */
    public static boolean mOnStopCalled = false;

    protected void onStop() {
        mOnStopCalled = true;
        if (null != mHelper) {
            mHelper.onStop();
        }
    }

    protected void onResume() {
        // if our activity was resumed from the background, we must
        // trigger a new sign-in flow when onStart is called upon startup
        if (mOnStopCalled) {
            // Restarting the helper before clearing the flag means a second onResume() without a
            // stop in between does nothing.
            onStart();
            mOnStopCalled = false;
        }
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    /**
     * Destroy only stops the helper; the helper object and the static instance stay in place.
     */
    protected void onDestroy() {
        onStop();
    }

    protected boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    /**
     * Start sign in
     */
    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    /**
     * Sign out
     */
    public void signOut() {
        mHelper.signOut();
    }

    @Override
    public abstract void onSignInFailed();

    @Override
    public abstract void onSignInSucceeded();

    protected void showAlert(String message) {
        mHelper.makeSimpleDialog(message).show();
    }

    protected void showAlert(String title, String message) {
        mHelper.makeSimpleDialog(title, message).show();
    }

    protected void enableDebugLog(boolean enabled, String tag) {
        // Debug logging follows the passed value, both here and in the helper.
        mDebugLog = enabled;
        mDebugTag = tag;

        // if we already have a Game Helper, set it there, too
        if (null != mHelper) {
            mHelper.enableDebugLog(enabled, tag);
        }
    }

    protected void reconnectClient() {
        mHelper.reconnectClient();
    }

    protected boolean hasSignInError() {
        return mHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError() {
        return mHelper.getSignInError();
    }

    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_ALL = 9;

    /**
     * Sets the helper's sign in cancellation count to its maximum.
     */
    protected void setSignInCancelledToMax() {
        // get around the sign in loop
        if (null != mHelper) {
            mHelper.setSignInCancelledToMax();
        }
    }

    /**
     * Resets the helper's sign in cancellation count.
     */
    protected void resetSignInCancellations() {
        // get around the sign in loop
        if (null != mHelper) {
            mHelper.resetSignInCancellations();
        }
    }

}
