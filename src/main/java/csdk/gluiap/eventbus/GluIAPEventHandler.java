/*
 * Bridges an in-app purchase object to the event bus in both directions. subscribe registers one
 * handler on the SDK, lifecycle and global SDK channels and keeps the returned token. handleEvent
 * turns incoming actions into calls on the purchase object, reading ids and fields from the
 * event's data map. trackRevenue, publishProductPrice and publishLogEvent go the other way: they
 * pack their arguments into a map and publish on the SDK's ".evt" channel. onInit and onDestroy
 * announce the SDK's start and end on the global channel, and onDestroy also drops the
 * subscription.
 */
package csdk.gluiap.eventbus;

import android.text.TextUtils;

import csdk.gluiap.IInAppPurchase;
import csdk.gluiap.util.Common;
import csdk.gluiap.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * This class defines the core internal event handler for communication events to/from the SDK.
 */
public class GluIAPEventHandler implements GluEventBus.IEventHandler {
  private static final String CHANNEL_SDK = "#csdk.gluIAP";
  /**
   * Outgoing events use this suffixed channel, which keeps them apart from the bare channel that
   * handleEvent listens on for commands.
   */
  private static final String CHANNEL_SDK_EVT = CHANNEL_SDK + ".evt";
  private static final String ID_HANDLER = "@csdk.gluIAP";
  private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
  private static final String CHANNEL_GLOBAL_SDK = "#sdk";

  private final GluEventBus mEventBus;
  private final IInAppPurchase mInAppPurchase;
  /**
   * Set only by subscribe, and every publish passes it as the owner, so a handler built with the
   * public constructor alone publishes with a null token.
   */
  private Object mToken;

  public GluIAPEventHandler(final GluEventBus eventBus, final IInAppPurchase iap) {
    this.mEventBus = eventBus;
    this.mInAppPurchase = iap;
  }

  public static GluIAPEventHandler subscribe(final GluEventBus eventBus, final Object lifecycleToken,
                                             final IInAppPurchase iap) {
    final GluIAPEventHandler handler = new GluIAPEventHandler(eventBus, iap);
    // Events on the lifecycle channel are delivered too, but handleEvent has no branch for them
    // and ignores them.
    handler.mToken =
      eventBus.subscribe(lifecycleToken, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK), handler);
    return handler;
  }

  public void onInit() {
    final Map<String, Object> evtData = Common.createMap();
    evtData.put("name", "GluIAP");
    evtData.put("version", "4.0.0-a0a4535");

    this.mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "initialized", null, evtData));
  }

  public void onDestroy() {
    final Map<String, Object> evtData = Common.createMap();
    evtData.put("name", "GluIAP");
    this.mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_GLOBAL_SDK + ".evt", "destroyed", null, evtData));
    // The destroyed event is published first, while the token is still subscribed. Swapping the
    // two calls would send it after unsubscribing.
    this.mEventBus.unsubscribe(mToken);
  }

  @Override
  public void handleEvent(GluEventBus bus, Object token, String subscriberId, GluEventBus.Event evt) {
    final Map<String, Object> map = evt.data;

    if (CHANNEL_SDK.equals(evt.channel)) {
      // Only the listed actions do anything, and any other action on this channel is ignored. A
      // String switch throws NullPointerException on a null value, so events on these channels
      // need an action.
      switch (evt.action) {
        case "purchaseIAP":
          purchaseIAP(map);
          break;
        case "sessionID":
          setSessionID(map);
          break;
        case "revenueID":
          setRevID(map);
          break;
        case "setAnalyticsData":
          setAnalyticsData(map);
          break;
      }
    } else if (CHANNEL_GLOBAL_SDK.equals(evt.channel)) {
      // Only setUserID is handled on the global channel. Other global actions, including the
      // initialized and destroyed events published on its ".evt" form, are not handled here.
      switch (evt.action) {
        case "setUserID":
          setUserID(map);
          break;
      }
    }
  }

  public void trackRevenue(final String productId, final Double priceInUSD,
                           final String currencyCode, final Double price, final Map<String, Object> extra) {
    // The key names are what subscribers of trackRevenue read, and the extra map is nested as a
    // single value rather than merged in.
    final Map<String, Object> data = Common.createMap();
    data.put("productId", productId);
    data.put("priceInUSD", priceInUSD);
    data.put("localizedCurrencyCode", currencyCode);
    data.put("localizedPrice", price);
    data.put("extra", extra);

    mEventBus.publish(this.mToken,
      new GluEventBus.Event(CHANNEL_SDK_EVT, "trackRevenue", null, data));
  }

  public void publishProductPrice(final String product, final String productPrice) {
    final Map<String, Object> data = Common.createMap();
    data.put("productId", product);
    data.put("priceString", productPrice);

    mEventBus.publish(this.mToken,
      new GluEventBus.Event(CHANNEL_SDK_EVT, "productPrice", null, data));
  }

  public void publishLogEvent(final String event, final Map<String, Object> eventArgs) {
    final Map<String, Object> data = Common.createMap();
    data.put("name", event);
    data.put("event", eventArgs);

    mEventBus.publish(this.mToken,
      new GluEventBus.Event(CHANNEL_SDK_EVT, "logEvent", null, data));
  }

  private void setSessionID(final Map<String, Object> event) {
    final String id = ConfigUtil.getString(event, "id");
    mInAppPurchase.internal_setSessionID(id);
  }

  private void setRevID(final Map<String, Object> event) {
    final String id = ConfigUtil.getString(event, "id");
    mInAppPurchase.internal_setRevID(id);
  }

  /**
   * This is the only command taken from the global "#sdk" channel rather than the SDK's own
   * channel.
   */
  private void setUserID(final Map<String, Object> event) {
    final String id = ConfigUtil.getString(event, "id");
    this.mInAppPurchase.setUserID(id);
  }

  private void setAnalyticsData(final Map<String, Object> event) {
    final String deviceId = ConfigUtil.getString(event, "analyticsDeviceId");
    final String appName = ConfigUtil.getString(event, "analyticsApplicationName");
    final String environment = ConfigUtil.getString(event, "analyticsEnvironment");

    this.mInAppPurchase.internal_setAnalyticsData(deviceId, appName, environment);
  }

  /**
   * An empty or null product such as "" requests nothing. Otherwise the id goes to requestPurchase
   * unchanged.
   */
  private void purchaseIAP(final Map<String, Object> event) {
    final String product = ConfigUtil.getString(event, "product");
    if (! TextUtils.isEmpty(product)) {
      this.mInAppPurchase.requestPurchase(product);
    }
  }
}
