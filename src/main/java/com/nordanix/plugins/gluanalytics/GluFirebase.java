/*
 * Wraps Firebase Analytics and Firebase Messaging, and holds back calls made before initialize has
 * run. logEvent and allowPersonalizedAds run their internal_ counterparts directly once
 * mFirebaseInitialized is set. Until then they enqueue an IAction under the instance lock.
 * initialize configures or looks up the FirebaseApp, sets the flag and then replays the queue in
 * arrival order. Each internal_ method is a no-op unless Firebase is enabled and a
 * FirebaseAnalytics handle exists. Event logging and the rev ID also honour the under-age flag.
 * After setup, an enabled instance fetches the FCM token asynchronously and hands it to the
 * analytics callback.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class GluFirebase {

  private static final String  FIREBASE_PATH_PREFIX    =  "csdk.gluAnalytics.firebase.";

  private final YLogger                mLog = YLogger.create(this.getClass());
  private IAnalyticsCallback           mAnalyticsCallback;
  private FirebaseAnalytics            mFirebaseAnalytics;
  private Context                      mContext;
  /**
   * Static, so the flag is shared by every instance in the process. It is set only after
   * initializeApp returns, so a failed attempt leaves it false and a later instance tries again.
   */
  private static boolean               FIRAppHasBeenConfigured;
  private boolean                      mFirebaseEnabled;
  /**
   * Volatile so the unlocked fast-path reads in logEvent and allowPersonalizedAds see the write
   * made in initialize. The locked re-check then decides between running a call and queuing it.
   */
  private volatile boolean             mFirebaseInitialized;
  private boolean                      mDisableTrackRevenue;
  private boolean                      mSendRevID;
  private boolean                      mUnderAgeUser;
  /**
   * Guarded by this. It holds actions queued before initialization, and flushCachedQueue drains
   * it.
   */
  private final Queue<IAction>         mQueue;

  public GluFirebase(Context context){
      mContext                    = context;
      mFirebaseInitialized        = false;
      mFirebaseEnabled            = false;
      mDisableTrackRevenue        = false;
      mUnderAgeUser               = false;
      mQueue                      = new ArrayDeque<>();
  }

  // initialize Firebase
  public void initialize(Map<String, Object> firebaseConfigs, IAnalyticsCallback analyticsCallback) {
    mAnalyticsCallback = analyticsCallback;
    // Firebase counts as enabled unless the disabled key is present and true, so a missing key
    // leaves it on.
    mFirebaseEnabled = !ConfigUtil.getBoolean(firebaseConfigs, "csdk.gluAnalytics.disabled.firebase", false);
    mLog.i("FirebaseApp", "Enabled", mFirebaseEnabled);

    // skipInit, disableTrackRevenueEvent and sendRevID all default to true when absent. By
    // default, then, no FirebaseApp is built here, trackRevenue events are dropped and the rev ID
    // is sent.
    final boolean skipInit = ConfigUtil.getBoolean(firebaseConfigs,   FIREBASE_PATH_PREFIX + "skipInit", true);
    mDisableTrackRevenue = ConfigUtil.getBoolean(firebaseConfigs,     FIREBASE_PATH_PREFIX + "disableTrackRevenueEvent", true);
    mSendRevID = ConfigUtil.getBoolean(firebaseConfigs,               FIREBASE_PATH_PREFIX + "sendRevID", true);
    if (mFirebaseEnabled && skipInit) {
      try {
        // FirebaseApp.getInstance() throws when no default app exists. That case is only logged,
        // not propagated.
        mLog.i("FirebaseApp", "initializeApp", FirebaseApp.getInstance().getName(), "m", "Firebase initialized outside GluAnalytics SDK");
      } catch (Throwable e) {
        mLog.i("FirebaseApp", "Throwable", e.getMessage());
      }
    }
    // Builds options from the config strings, where a missing key yields null. Any exception from
    // the builder or from initializeApp is caught and logged.
    if ( mFirebaseEnabled && !FIRAppHasBeenConfigured && !skipInit) {
      try {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        builder.setApplicationId(  ConfigUtil.getString(firebaseConfigs,  FIREBASE_PATH_PREFIX + "googleAppID", null));
        builder.setApiKey(         ConfigUtil.getString(firebaseConfigs,  FIREBASE_PATH_PREFIX + "APIKey", null));
        builder.setDatabaseUrl(    ConfigUtil.getString(firebaseConfigs,  FIREBASE_PATH_PREFIX + "databaseURL", null));
        builder.setStorageBucket(  ConfigUtil.getString(firebaseConfigs,  FIREBASE_PATH_PREFIX + "storageBucket", null));
        builder.setGcmSenderId(    ConfigUtil.getString(firebaseConfigs,  FIREBASE_PATH_PREFIX + "GCMSenderID", null));
        builder.setProjectId(      ConfigUtil.getString(firebaseConfigs,  FIREBASE_PATH_PREFIX + "projectID", null));
        FirebaseApp.initializeApp(mContext, builder.build());
        FIRAppHasBeenConfigured = true;

        mLog.i("FirebaseApp", "initializeApp", FirebaseApp.getInstance().getName());

      } catch (Throwable e) {
        mLog.i("FirebaseApp", "Throwable", e.getMessage());
      }
    }
    try {
      // If no default FirebaseApp exists, getInstance throws and mFirebaseAnalytics stays null.
      // Every internal_ method then does nothing.
      mFirebaseAnalytics = FirebaseApp.getInstance() != null ? FirebaseAnalytics.getInstance(mContext) : null;
    } catch (Throwable e) {
      mLog.i("FirebaseApp", "Throwable", e.getMessage());
    }
    //send other queued data
    synchronized (this) {
      // Once this is set, new calls bypass the queue and run immediately. Only calls queued before
      // this point are replayed below.
      this.mFirebaseInitialized = true;
    }
    flushCachedQueue();
    if (mFirebaseEnabled) {
      fetchDeviceToken();
    }
  }

  /**
   * Peeks the head, runs it outside the lock, and removes it only at the start of the next pass.
   * With queue [A, B]: pass 1 runs A; pass 2 polls A and runs B; pass 3 polls B, finds the queue
   * empty and stops.
   */
  private void flushCachedQueue(){
    boolean discard = true;
    while (true) {
      final IAction data;
      synchronized (this) {
        if(!discard){
          mQueue.poll();
        }
        data = mQueue.isEmpty() ? null : mQueue.peek();
      }
      if (data == null) {
        break;
      }
      data.apply();
      //actual dequeing data occurs in next loop
      discard = false;
    }
  }

  /**
   * Null extras give an empty Bundle. An entry whose key equals the event name is skipped. Only
   * String, Long, Double and Boolean values are copied, so an Integer value is logged as unknown
   * and dropped.
   */
  private Bundle getEventExtrasSkipKey(Map<String, Object> extras, String eventName) {
    Bundle bundle = new Bundle();
    if (extras != null) {
      for (Map.Entry<String, Object> entry : extras.entrySet()) {
        String key = entry.getKey();
        if(key.equals(eventName)){
          continue;
        }
        Object value = entry.getValue();

        if (value instanceof String) {
          bundle.putString(key, (String) value);
        } else if (value instanceof Long) {
          bundle.putLong(key, ((Long)value));
        } else if (value instanceof Double) {
          bundle.putDouble(key, ((Double)value));
        } else if (value instanceof Boolean) {
          bundle.putBoolean(key, ((Boolean) value));
        } else {
          mLog.e("getEventExtrasSkipKey", "Unknonwn value type.");
        }
      }
    }

    return bundle;
  }

  public void logEvent(final String eventName, Map<String, Object> extras) {
    if (mFirebaseInitialized) {
      internal_logEvent(eventName, extras);
      return;
    }

    synchronized (this) {
      if (mFirebaseInitialized) {
        internal_logEvent(eventName, extras);
        return;
      }
      // The queued action captures the map returned by CollectionUtil.shallowClone, not the
      // caller's map.
      final Map<String, Object> extrasCopy = CollectionUtil.shallowClone(extras);
      mQueue.add(
              new IAction(){
                @Override
                public void apply(){
                  internal_logEvent(eventName, extrasCopy);
                }
              });
    }
  }

  // update Firebase about under age user status
  public void updateUnderAgeUserStatus(boolean isUnderAge){
    // Not queued. Queued events and rev IDs check this flag when they actually run, not when they
    // were queued.
    mUnderAgeUser = isUnderAge;
  }

  // change state of allowing personalized adds of Firebase
  public void allowPersonalizedAds(final boolean state){
    if (mFirebaseInitialized) {
      internal_allowPersonalizedAds(state);
      return;
    }

    synchronized (this) {
      if (mFirebaseInitialized) {
        internal_allowPersonalizedAds(state);
        return;
      }
      mQueue.add(new IAction() {
        @Override
        public void apply() {
          internal_allowPersonalizedAds(state);
        }
      });
    }
  }

  public void internal_logEvent(final String eventName, final Map<String, Object> extras) {
    // The event is dropped when Firebase is disabled, no analytics handle exists, the user is
    // under age, or it is trackRevenue while revenue tracking is disabled.
    if ( mFirebaseEnabled
            && (mFirebaseAnalytics != null)
            && !mUnderAgeUser
            && !(mDisableTrackRevenue && eventName.equals("trackRevenue"))
            ){
      Bundle firebaseEventExtras = getEventExtrasSkipKey(extras, eventName);
      mFirebaseAnalytics.logEvent(eventName, firebaseEventExtras);
    }
  }

  public void internal_allowPersonalizedAds(final boolean state) {
    if (mFirebaseEnabled && mFirebaseAnalytics != null){
      // Firebase user properties are strings, so the boolean is sent as "true" or "false".
      String value = (state) ? "true" : "false";
      mFirebaseAnalytics.setUserProperty("allow_personalized_ads", value);
      mLog.i("allowPersonalizedAds", "state", value);
    }
  }

  /**
   * Called directly, never queued, so before initialize it is a no-op because mFirebaseAnalytics
   * is null. Under-age users get an empty user ID in place of the rev ID.
   */
  public void internal_SetRevID(String revID){
    if (mFirebaseEnabled && mSendRevID && mFirebaseAnalytics != null){
      if (!mUnderAgeUser){
        mFirebaseAnalytics.setUserId(revID);
        mLog.i("internalsetrevid", "revid", revID);
      }else{
        mFirebaseAnalytics.setUserId("");
      }
    }
  }

  private void fetchDeviceToken() {
    // get FireBase device token
    try {
      if (FirebaseApp.getInstance() != null) {
        // getToken completes asynchronously. On success the token goes to mAnalyticsCallback; on
        // failure only the exception message is logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
          @Override
          public void onComplete(Task<String> task) {
            if (!task.isSuccessful()) {
              mLog.i("FirebaseApp", "Fetching FCM registration token failed", task.getException().getMessage());
              return;
            }
            String token = task.getResult();
            mAnalyticsCallback.setPushToken(token);
          }
        });
      }
    } catch (Exception e) {
      mLog.i("FirebaseApp", "Throwable", e.getMessage());
    }
  }

}
