/*
 * Turns Tapjoy virtual currency into rewards for the app's reward callback. After init connects,
 * queryRewards reads the Tapjoy balance and spends all of it. It adds the spent amount to a
 * pending total kept in SharedPreferences, then reports that whole total as one reward. The total
 * is removed only from the reward's confirmCore, so an unconfirmed total is reported again by
 * later queries. mGetPending keeps balance queries from overlapping, and most calls do nothing
 * until Tapjoy reports itself connected.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IOfferWall;
import com.nordanix.plugins.aads.ResultCallback;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.Hashtable;

/**
 * Reward management using the Tapjoy integration.
 */
public class TapjoyGlu implements IOfferWall, TJPlacementListener {
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private static final String SHAREDPREF_KEY_TJ_PENDING = "tjpending";
    private static final String SHAREDPREF_NAME = "aads";

    private final Context mContext;
    private final ResultCallback<Reward> mCallbacks;

    /**
     * Holds a user id to apply once the connection succeeds; both init and setUserIdentifier
     * (while not connected) write it.
     */
    private String mUserId;

    /**
     * True while a balance query is in flight. It is set in queryRewards and cleared by
     * reportPending or by a balance failure.
     */
    private boolean mGetPending;

    public TapjoyGlu(AAdsPlatformEnvironment platformEnvironment, ResultCallback<Reward> callbacks) {
        YLoggers.method(mLog, platformEnvironment, callbacks);

        this.mPlatformEnvironment = platformEnvironment;
        this.mContext = platformEnvironment.getCurrentActivity().getApplicationContext();
        this.mCallbacks = callbacks;
    }

    /**
     * Deletes the stored pending total. commit writes synchronously, so a report made right after
     * sees zero.
     */
    private void clearPoints() {
        mLog.d("REWARD", "CONSUME", null, "t", "local");
        SharedPreferences.Editor editor = mContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(SHAREDPREF_KEY_TJ_PENDING);
        editor.commit();
    }

    private void reportPending() {
        // Cleared first, so a query is allowed again even when nothing gets reported.
        mGetPending = false;
        if(mContext != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
            int toReport = prefs.getInt(SHAREDPREF_KEY_TJ_PENDING, 0);
            // A total of zero, or no stored key, reports nothing. With 30 left unconfirmed earlier
            // and 20 just spent, the reward carries 50.
            if(toReport > 0) {
                Reward reward = new SimpleReward("tapjoy", toReport, "hc") {
                    @Override
                    protected void confirmCore() {
                        // Confirming deletes the whole stored total, including any points added
                        // after this reward was built.
                        clearPoints();
                    }
                };

                // A null error argument marks the result as a success for the callback.
                mCallbacks.onResult(null, reward);
            }
        }
    }

    public void init(String userId, boolean advertiseId, String data) {
        YLoggers.method(mLog, advertiseId, data);
        // mUserId takes data, while userId is the one passed to connect.
        this.mUserId = data;

        TapjoyLog.setDebugEnabled(mLog.isDebugEnabled());
        Hashtable<String, Object> connectFlags = new Hashtable<String,Object>();
        // The flag is added only when advertiseId is false; otherwise the flags table stays empty.
        if(!advertiseId) {
            connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
        }

        Tapjoy.connect(this.mPlatformEnvironment.getCurrentActivity(), userId, connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                // An id stored before the connection finished is applied here.
                if(TapjoyGlu.this.mUserId != null) {
                    Tapjoy.setUserID(TapjoyGlu.this.mUserId);
                }

                // Queries right after connecting, so currency earned earlier is picked up. A
                // connect failure leaves queries as no-ops.
                TapjoyGlu.this.queryRewards();
            }

            @Override
            public void onConnectFailure() {
            }
        });
    }

    @Override
    public void launchOfferWall(String placement) {
        YLoggers.method(mLog, placement);

        // A null or empty placement is ignored.
        if(!TextUtils.isEmpty(placement)) {
            TJPlacement tapjoyPlacement = new TJPlacement(this.mPlatformEnvironment.getCurrentActivity(), placement, this);

            // When not connected, the placement is built but never requested, so no listener
            // callback follows.
            if(Tapjoy.isConnected()) {
                tapjoyPlacement.requestContent();
            }
        }
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        /* nothing */
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // Content is shown as soon as it has loaded, with no further check.
        placement.showContent();
    }


    @Override
    public void onContentShow(TJPlacement placement) {
        /* nothing */
    }

    @Override
    public void onPause() {
        YLoggers.method(mLog);

        if(Tapjoy.isConnected()) {
            // The activity lifecycle calls into Tapjoy are posted to the UI thread.
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Tapjoy.onActivityStop(TapjoyGlu.this.mPlatformEnvironment.getCurrentActivity());
                }
            });
        }
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        /* nothing */
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        /* nothing */
    }

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        /* nothing */
    }

    @Override
    public void onResume() {
        YLoggers.method(mLog);

        if(Tapjoy.isConnected()) {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Tapjoy.onActivityStart(TapjoyGlu.this.mPlatformEnvironment.getCurrentActivity());
                }
            });
        }
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        /* nothing */
    }

    @Override
    public void queryRewards() {
        YLoggers.method(mLog);

        // A second call while a query is pending, or before connecting, does nothing.
        if(Tapjoy.isConnected() && !mGetPending) {
            mGetPending = true;

            Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
                @Override
                public void onGetCurrencyBalanceResponse(final String currencyName, final int amount) {
                    mLog.d("REWARD", "RECEIVE", null, "v", amount, "n", currencyName);

                    // A zero or negative balance skips spending but still reports any stored
                    // total.
                    if(amount <= 0) {
                        // Nothing to spend; report what is already stored locally
                        reportPending();
                    } else {
                        // Spending the whole balance moves the points out of Tapjoy into the local
                        // total, so they are not fetched twice.
                        Tapjoy.spendCurrency(amount, new TJSpendCurrencyListener() {
                            @Override
                            public void onSpendCurrencyResponse(String name, int balance) {
                                mLog.d("REWARD", "CONSUME", null, "v", amount, "n", currencyName);
                                if(mContext != null) {
                                    SharedPreferences prefs = mContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Adds to any unconfirmed total; for example, a stored 10 plus
                                    // a spent 25 gives 35.
                                    int pending = prefs.getInt(SHAREDPREF_KEY_TJ_PENDING, 0) + amount;
                                    editor.putInt(SHAREDPREF_KEY_TJ_PENDING, pending);
                                    editor.commit();
                                }

                                reportPending();
                            }

                            @Override
                            public void onSpendCurrencyResponseFailure(String error) {
                                // On a spend failure nothing is added, but earlier unconfirmed
                                // points are still reported.
                                YLoggers.error(mLog, new Exception(error), "REWARD", "CONSUME", null, "v", amount, "n", currencyName);

                                reportPending();
                            }
                        });
                    }
                }

                @Override
                public void onGetCurrencyBalanceResponseFailure(String error) {
                    YLoggers.error(mLog, new Exception(error), "REWARD", "QUERY");
                    // Only clears the flag; no reward is reported after a balance failure.
                    mGetPending = false;
                }
            });
        }
    }

    @Override
    public void reportActionComplete(String data) {
        YLoggers.method(mLog, data);

        if(Tapjoy.isConnected()) {
            Tapjoy.actionComplete(data);
        }
    }

    @Override
    public void setUserIdentifier(String data) {
        YLoggers.method(mLog, data);

        if(Tapjoy.isConnected()) {
            Tapjoy.setUserID(data);
        } else {
            // Stored so that onConnectSuccess applies it once a connection made through init
            // succeeds.
            mUserId = data;
        }
    }
}
