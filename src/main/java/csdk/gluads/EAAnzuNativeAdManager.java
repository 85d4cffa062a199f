/*
 * Connects the generic advertising interface to native-ad code reached through GluAdsNativeBridge,
 * passing a native handle from getNativeData on every call. The constructor finds and calls the
 * bridge's initialization method by reflection; after that, load, show, discard, pause and resume
 * go straight to static bridge methods with the placement and customData turned into JSON.
 * setAdvertisingListener wraps the caller's listener so that each placement event reaching it is
 * relabelled as a "nativeAd" event tagged with the "anzu" mediation network. Several interface
 * methods have empty bodies here.
 */
package csdk.gluads;

import android.app.Activity;
import android.util.Log;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

public class EAAnzuNativeAdManager implements IAdvertising {

  /**
   * Package-private and not final, so the class that the constructor looks up by reflection can be
   * changed before construction.
   */
  static String bridgeClassName = "csdk.gluads.GluAdsNativeBridge";
  private final Activity mActivity;
  private boolean mDebug;
  private NativeAdListener mListener;

  EAAnzuNativeAdManager(Callable<Activity> getActivity, boolean debug, String packageName) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    mActivity = Common.call(getActivity);
    mDebug = debug;
    log("constructor");
    try {
      // The method is looked up by name with the exact parameter types (long, boolean, String); a
      // different signature on the bridge class throws NoSuchMethodException here.
      Method initNativeAdImpl = Class.forName(bridgeClassName).getMethod("initNativeAdImpl", long.class, boolean.class, String.class);
      // A null target works because initNativeAdImpl is called as a static method; the first
      // argument is the same native handle that every later bridge call passes.
      initNativeAdImpl.invoke(null, GluAdsNativeBridge.getNativeData(), debug, packageName);
    } catch (Exception e) {
      e.printStackTrace();
      // The stack trace is printed and the same exception is rethrown, so construction fails and
      // the caller sees the original error.
      throw e;
    }
  }

  @Override
  public void load(String advertisementType, String placement, Map<String, Object> customData) {
    log("load: " + placement + " " + (customData != null ? JsonUtil.toJson(customData) : ""));

    // customData is passed through JsonUtil.toJson even when null, while the log line above only
    // serializes it when it is non-null.
    GluAdsNativeBridge.loadNativeAd(GluAdsNativeBridge.getNativeData(), placement, JsonUtil.toJson(customData));
  }

  @Override
  public void show(String advertisementType, String placement, Map<String, Object> customData) {
    log("show:  " + placement + " " + (customData != null ? customData.toString() : ""));

    GluAdsNativeBridge.showNativeAd(GluAdsNativeBridge.getNativeData(), placement, JsonUtil.toJson(customData));
  }

  @Override
  public boolean isLoaded(final String advertisementType, final String placement, final Map<String, Object> customData) {

    return true;
  }

  @Override
  public void discard(String advertisementType, String placement, Map<String, Object> customData) {
    log("discard");
    GluAdsNativeBridge.discardNativeAd(GluAdsNativeBridge.getNativeData(), placement);

  }

  @Override
  public void destroy() {
    log("destroy");
    // Tear-down goes through EAAnzu rather than the bridge handle that the other lifecycle calls
    // use.
    EAAnzu.destroyAnzu();
  }

  @Override
  public void onPause() {
    log("onPause");
    GluAdsNativeBridge.pauseAnzu(GluAdsNativeBridge.getNativeData());
  }

  @Override
  public void onResume() {
    log("onResume");
    GluAdsNativeBridge.resumeAnzu(GluAdsNativeBridge.getNativeData());
  }

  @Override
  public void setCustomProperties(Map<String, Object> params) {
    // Unused
  }

  @Override
  public void setAdvertisingListener(IAdvertisingListener listener) {
    log("setAdvertisingListener");
    // Each call replaces the wrapper, and the new one is registered with the bridge, so the most
    // recently set listener receives events.
    mListener = new NativeAdListener(listener);
    GluAdsNativeBridge.setListener(GluAdsNativeBridge.getNativeData(), mListener);
  }

  @Override
  public void setUserIdentifier(final String userIdentifier, final Map<String, Object> info) {
    // Unused
  }


  @Override
  public void internal_onNewSession() {
    // Not used
  }

  @Override
  public void internal_setGemsData(final String userId, final Map<String, Object> gemsData) {
    // Not used
  }

  @Override
  public Reward getReward(final String placement, final String advertiser) {
    return null;
  }

  @Override
  public void internal_updateAdsFrequency(Map<String, Object> adsRules) {
    // Not used
  }

  @Override
  public void internal_updateRewardList(final Map<String, Object> rewards) {
    // Not used
  }

  @Override
  public void internal_updateCrossPromotion(final String advertiser, final Map<String, Object> crossPromo, final Map<String, Object> globalCrossPromo) {
    // Not used
  }

  @Override
  public void internal_updatePrivacyStatus(PrivacyStatus privacyStatus) {
    // Not used
  }

  @Override
  @Deprecated
  public void onAdvertisementImpression(final String advertisementType, final String placement, final Map<String, Object> impressionData) {
    // Not used
  }

  @Override
  @Deprecated
  public void onAdvertisementClick(final String advertisementType, final String placement, final Map<String, Object> clickData) {
    // Not used
  }

  private void log(String message) {
    // Messages are written only when the manager was built with debug set to true.
    if (mDebug) {
      Log.d("[GluAds][Anzu][EAAnzuNativeAdManager] ", message);
    }
  }

  private class NativeAdListener implements IAdvertisingListener {

    private IAdvertisingListener mListener;

    NativeAdListener(IAdvertisingListener listener) {
      mListener = listener;
    }

    @Override
    public void onPlacementEvent(PlacementEvent placementEvent) {
      // The event's extras are copied into a new map so that adding the network tag never changes
      // the incoming event's map; a null extra yields a map holding only the tag.
      Map<String, Object> extra = Common.createMap();
      if (placementEvent.extra != null) {
        extra.putAll(placementEvent.extra);
      }
      extra.put("mediationNetwork", "anzu");
      // Placement, status, error and texture info are kept, but the advertisement type is always
      // replaced with "nativeAd".
      PlacementEvent event = new PlacementEvent("nativeAd", placementEvent.placement, placementEvent.status, placementEvent.error, extra, placementEvent.textureInfo);
      mListener.onPlacementEvent(event);
    }

    @Override
    public void onRewardReceived(Reward reward) {
      mListener.onRewardReceived(reward);
    }

    @Override
    public void onCustomActionReceived(CustomAction customAction) {
      mListener.onCustomActionReceived(customAction);
    }
  }

}
