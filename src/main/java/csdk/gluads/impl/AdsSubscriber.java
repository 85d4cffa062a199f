/*
 * Listens for broadcasts whose action is either an ad network name or a privacy stage event for a
 * network, and keeps two pieces of state from them: the network that most recently announced
 * itself, and whether every privacy stage has reported. subscribe builds one filter covering all
 * these actions and registers a new instance with the broadcast manager. onReceive updates the
 * counters and, once the added stages equal the expected stages minus those disabled or
 * unsupported, calls handleOnInit on the listener. The owner later reads the network through
 * GetServedByAdNetworkAndClear.
 */
package csdk.gluads.impl;

import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import csdk.gluads.Consts;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;
import csdk.gluads.util.broadcastmanager.ISubscriber;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Collections;

/**
 * Subscriber for ad network and privacy stage broadcasts
 */
public class AdsSubscriber implements ISubscriber {
    private final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    private boolean privacyReady;
    /**
     * Count of stages reported as added; onReceive compares it with mNumPrivacyStages minus
     * privacyCounterDisabledUnsupported.
     */
    private int privacyCounter;
    /**
     * Null until the first network broadcast, so the first GetServedByAdNetworkAndClear can return
     * null rather than an empty string.
     */
    private String mServedByAdNetwork;
    private int privacyCounterDisabledUnsupported = 0;
    private final IAdvertisingListener mAdsListener;
    private final int mNumPrivacyStages;

    private AdsSubscriber(IAdvertisingListener listener, int numPrivacyStages){
        mAdsListener = listener;
        mNumPrivacyStages = numPrivacyStages;
        privacyReady = false;
        privacyCounter = 0;
    }

    /**
     * Each network name yields four actions: the bare name, and the added, disabled and
     * unsupported stage actions built from it.
     */
    public static AdsSubscriber subscribe(IBroadcastManger manager, IAdvertisingListener listener, int numPrivacyStages) {
        IntentFilter filter = new IntentFilter();

        for (int i = 0; i < Consts.SDK_ARRAY_AD_NETWORKS.length; i++) {
            filter.addAction(Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.added." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.disabled." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
            filter.addAction("privacy.stage.unsupported." + Consts.SDK_ARRAY_AD_NETWORKS[i]);
        }

        AdsSubscriber subscriber = new AdsSubscriber(listener, numPrivacyStages);
        manager.subscribe(subscriber, Collections.<IntentFilter>singleton(filter));
        return subscriber;
    }

    /**
     *
     * Returns: The ad network (servedByAdNetwork) that returned the last ad. After this call the value is reset to "", i.e. a subsequent call returns "" until another ad network is broadcast.
     */
    public String GetServedByAdNetworkAndClear() {
        String temp = mServedByAdNetwork;
        mServedByAdNetwork = "";
        return temp;
    }
    public boolean isPrivacyReady(){
        return privacyReady;
    }

    @Override
    public void onReceive(IBroadcastManger manager, Intent intent) {
        String action = intent.getAction();
        // add safety check for action string in case it's null or whatever weird reasons
        if(!TextUtils.isEmpty(action)) {
            if (action.contains("privacy.stage.")){
                if (action.contains("added")){
                    privacyCounter++;
                }
                else if(action.contains("disabled")||action.contains("unsupported")) {
                    privacyCounterDisabledUnsupported++;
                }
                mLog.i("ADVERTISING.BROADCAST.PRIVACY.STATUS: " + action);
                // Example: 5 stages with 1 disabled becomes ready at 4 added. The check runs on
                // every privacy broadcast and can match more than once; handleOnInit runs onInit
                // only the first time. The cast requires the listener given to subscribe to be an
                // AdvertisingImpl.
                if (privacyCounter == mNumPrivacyStages-privacyCounterDisabledUnsupported){
                    mLog.i("ADVERTISING.BROADCAST.PRIVACY.READY");
                    ((AdvertisingImpl)mAdsListener).handleOnInit();
                    privacyReady = true;
                }
            } else {
                // Any other non-empty action is taken as a network name and overwrites the
                // previous one.
                mServedByAdNetwork = action;
            }
        }else{
            mLog.i("ADVERTISING.BROADCAST.ERROR", "m", "unsupported-action","v",action);
        }
    }
}
