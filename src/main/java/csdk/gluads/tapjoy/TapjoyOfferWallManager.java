/*
 * Runs an offer wall through the Tapjoy SDK behind the IAdvertising interface and reports outcomes
 * as PlacementEvent objects to a replaceable listener. internal_setGemsData parses a JSON string
 * into a base64-encoded user id and analytics payload, which are kept in atomic references. show
 * proceeds only when the SDK is connected, the placement maps to an id, and both values are set.
 * It then shows the loading screen, passes the payload and user id to Tapjoy, and requests the
 * placement once the user id is accepted; a per-show TapjoyListener turns the SDK callbacks into
 * started, finished or clicked events. Several interface methods are empty.
 */
package csdk.gluads.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.GemsDataUtil;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public class TapjoyOfferWallManager implements IAdvertising, TapjoyConnectState.Listener {
	private static final int TAPJOY_MINIMUM_WORKING_API_LEVEL = 24;

	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	/**
	 * Never holds null: a null listener is replaced by NullAdvertisingListener, so callbacks can
	 * call get() without checking.
	 */
	private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);
	/**
	 * Maps the caller's placement names to Tapjoy placement ids; it is filled once from the
	 * constructor argument.
	 */
	private final Map<String,String> mPlacementToPlacementId = Common.createMap();
	private final String mDefaultPlacementId;
	private final LoadingScreen mLoadingScreen;
	/**
	 * Attached to showStarted and showFinished events to tag them with the mediation network;
	 * clicked events carry null instead.
	 */
	private final Map<String,Object> mExtra;
	/**
	 * This and mEncodedGemsPayload are written by the setters and read in show; null means unset,
	 * and show then fails.
	 */
	private final AtomicReference<String> mUserIdentifier;
	private final AtomicReference<String> mEncodedGemsPayload;
	private final Activity mActivity;
	private final Context mApplicationContext;
	
	public TapjoyOfferWallManager(final Callable<Activity> activityResolver, final Map<String,String> placementToPlacementId, final String defaultPlacementId, final LoadingScreen loadingScreen) {
		mPlacementToPlacementId.putAll(placementToPlacementId);
		mDefaultPlacementId = defaultPlacementId;
		mLoadingScreen = loadingScreen;
		mExtra = Common.createMap();
		mExtra.put("mediationNetwork", "tapjoy");
		mUserIdentifier = new AtomicReference<String>(null);
		mEncodedGemsPayload = new AtomicReference<String>(null);

		// The activity is resolved once; the resolver must yield a non-null activity because the
		// next line dereferences it.
		mActivity = Common.call(activityResolver);
		mApplicationContext = mActivity.getApplicationContext();
	}

	@Override
	public boolean isLoaded(final String network, final String placement, final Map<String,Object> parameters) {
		// Readiness depends only on the SDK connection, not on fetched content, because content is
		// requested fresh inside show.
		return Tapjoy.isConnected() ? true : false;
	}
	
	@Override
	public void load(final String network, final String placement, final Map<String,Object> parameters) {
	}

	@Override
	public void discard(final String network, final String placement, final Map<String,Object> parameters) {
	}
	
	@Override
	public void show(final String network, final String placement, final Map<String,Object> parameters) {
		mLog.d("OFFER_WALL.SHOW", "l", "tapjoy", "placement", placement);
		// A placement missing from the map falls back to the default id; if that is also empty,
		// show fails with "No mapping".
		final String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);
		// Checks run in the order connection, mapping, user id, payload, and only the first
		// failure is reported.
		if (!Tapjoy.isConnected()) {
			onOfferWallShowFailed(placement, new Exception("Tapjoy is not connected."));
		} else if (TextUtils.isEmpty(placementId)) {
			onOfferWallShowFailed(placement, new IllegalArgumentException("No mapping for " + placement));
		} else {
			final String userId = mUserIdentifier.get();
			final String gemsPayload = mEncodedGemsPayload.get();

			if(TextUtils.isEmpty(userId)) {
				onOfferWallShowFailed(placement, new IllegalArgumentException("UserId is empty."));
			} else if (TextUtils.isEmpty(gemsPayload)) {
				onOfferWallShowFailed(placement, new IllegalArgumentException("GemsPayload is empty."));
			} else {
				// The loading screen is posted to the UI thread while the Tapjoy calls continue on
				// the calling thread; onContentShow or a failure path dismisses it.
				Common.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						mLoadingScreen.show();
					}
				});

				mLog.d("OFFER_WALL.SHOW.SET_CUSTOM_PARAM", "l", "tapjoy", "customParam", gemsPayload);
				Tapjoy.setCustomParameter(gemsPayload);

				mLog.d("OFFER_WALL.SHOW.SET_USER_ID", "l", "tapjoy", "userId", userId);
				// The placement is requested only inside the success callback, so the content
				// request happens after Tapjoy accepts the user id.
				Tapjoy.setUserID(userId, new TJSetUserIDListener() {
					@Override
					public void onSetUserIDSuccess() {
						Tapjoy.setActivity(mActivity);
						TapjoyListener listener = new TapjoyListener(placement);
						TJPlacement tapJoyPlacement = Tapjoy.getPlacement(placementId, listener);
                        AdvertisingUtil.broadcastNetworkIntent(mApplicationContext, "tapjoy");
						tapJoyPlacement.requestContent();
					}

					@Override
					public void onSetUserIDFailure(String error) {
						// On a rejected user id the loading screen is dismissed and a showStarted
						// event carrying the error is sent.
						mLoadingScreen.dismiss();
						onOfferWallShowFailed(placement, new IllegalArgumentException("Set UserId failed: " + error));
					}
				});
			}
		}
	}

	@Override
	public Reward getReward(final String network, final String placement) {
		return null;
	}
	
	@Override
	public void setAdvertisingListener(final IAdvertisingListener listener) {
		mListener.set((listener == null) ? NullAdvertisingListener.INSTANCE : listener);
	}

	@Override
	public void onAdvertisementImpression(final String network, final String placement, final Map<String,Object> parameters) {
	}

	@Override
	public void onAdvertisementClick(final String network, final String placement, final Map<String,Object> parameters) {
	}

	@Override
	public void destroy() {
		// Dismisses the screen and ends any session, drops the listener so later callbacks go
		// nowhere, then logs the disconnected state.
		onPause();
		mListener.set(NullAdvertisingListener.INSTANCE);
		onConnectStateChange(false);
	}

	@Override
	public void onPause() {
		mLoadingScreen.dismiss();
		
		// Session calls are made only while connected; onResume mirrors this with startSession.
		if(Tapjoy.isConnected()) {
			Tapjoy.endSession();
		}
	}
	
	@Override
	public void onResume() {
		if(Tapjoy.isConnected()) {
			Tapjoy.startSession();
		}
	}

	@Override
	public void setCustomProperties(final Map<String,Object> properties) {
	}
	
	@Override
	public void setUserIdentifier(final String userId, final Map<String,Object> parameters) {
		mLog.d("OFFER_WALL.UPDATE.USER_ID", "l", "tapjoy", "userId", userId);

		// An empty id is stored as null, so show's isEmpty check treats both empty and null as
		// unset.
		if(TextUtils.isEmpty(userId)) {
			mUserIdentifier.set(null);
		} else {
			mUserIdentifier.set(userId);
		}
	}

	private void setGemsAnalyticsIdentifiers(final Map<String,Object> data) {
		mLog.d("OFFER_WALL.UPDATE.GEMS_ANALYTICS_IDS", "l", "tapjoy", "data", data);

		// A null or empty map clears the payload, which makes later shows fail until new data
		// arrives.
		if (data == null || data.isEmpty()) {
			mEncodedGemsPayload.set(null);
		} else {
			mEncodedGemsPayload.set(GemsDataUtil.base64EncodeMap(data));
		}
	}

	@Override
	public void internal_onNewSession() {
	}
	
	@Override
	public void internal_updateAdsFrequency(final Map<String,Object> map) {
	}
	
	@Override
	public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
	}
	
	@Override
	public void internal_updateCrossPromotion(final String app, final Map<String,Object> destination, final Map<String,Object> config) {
	}
	
	@Override
	public void internal_updateRewardList(final Map<String,Object> rewards) {
	}
	
	@Override
	public void internal_setGemsData(final String gemsData, final Map<String,Object> extras) {
		mLog.d("OFFER_WALL.UPDATE.GEMSDATA", "l", "tapjoy", "gemsData", gemsData);

		try {
			// Any exception, such as malformed JSON, is caught and logged below; values stored
			// before the failure are kept.
			final Map<String,Object> jsonObject = JsonUtil.parseJsonObject(gemsData);
			final String analyticPlayerId = ConfigUtil.getString(jsonObject, "playerId", "");
			final String analyticDeviceId = ConfigUtil.getString(jsonObject, "analyticDeviceId", "");
			final String analyticGameName = ConfigUtil.getString(jsonObject, "analyticGameName", "");
			final String analyticsSessionId = ConfigUtil.getString(jsonObject, "sessionId", "");
			final String revId = ConfigUtil.getString(jsonObject, "revId", "");

			final Map<String,Object> userIdData = Common.createMap();
			// For example, {"playerId":"p1"} becomes the map {pId: p1, v: 2}, which is
			// base64-encoded and stored as the user id; without playerId the previous id stays.
			if(!TextUtils.isEmpty(analyticPlayerId)) {
				userIdData.put("pId", analyticPlayerId);
				userIdData.put("v", "2");
				setUserIdentifier(GemsDataUtil.base64EncodeMap(userIdData), null);
			}

			// Only non-empty fields are copied, under short keys.
			final Map<String,Object> analyticsIds = Common.createMap();
			if(!TextUtils.isEmpty(analyticDeviceId)) {
				analyticsIds.put("aId", analyticDeviceId);
			}
			if(!TextUtils.isEmpty(analyticGameName)) {
				analyticsIds.put("name", analyticGameName);
			}
			if(!TextUtils.isEmpty(analyticsSessionId)) {
				analyticsIds.put("sId", analyticsSessionId);
			}
			if(!TextUtils.isEmpty(revId)) {
				analyticsIds.put("revId", revId);
			}

			// The payload is replaced only when at least one field was present, so JSON without
			// any of these fields keeps the old payload.
			if (!analyticsIds.isEmpty()) {
				setGemsAnalyticsIdentifiers(analyticsIds);
			}
		} catch (Exception e) {
			mLog.d("OFFER_WALL.PARSE.GEMSDATA", "e", e, "l", "tapjoy");
		}
	}

	@Override
	public void onConnectStateChange(final boolean isConnecting) {
		mLog.d("OFFER_WALL", "l", "tapjoy", "Tapjoy is connecting", isConnecting);
	}

	/**
	 * Every show failure is reported as a showStarted event that carries the exception, after the
	 * loading screen is dismissed.
	 */
	private void onOfferWallShowFailed(final String placement, final Exception e) {
		mLoadingScreen.dismiss();
		mLog.e("OFFER_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement, "e", e);
		mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", e, mExtra));
	}

	/**
	 * Created once per show so that each SDK callback is reported under the placement name the
	 * caller used.
	 */
	private class TapjoyListener implements TJPlacementListener {
		private final String mPlacement;

		public TapjoyListener(final String placement) {
			mPlacement = placement;
		}

		@Override
		public void onRequestSuccess(final TJPlacement tapJoyPlacement) {}

		@Override
		public void onRequestFailure(final TJPlacement tapJoyPlacement, final TJError error) {
			// The Tapjoy error message becomes the exception text in the showStarted failure
			// event.
			onOfferWallShowFailed(mPlacement, new Exception(error.message));
		}

		@Override
		public void onContentReady(final TJPlacement tapJoyPlacement) {
			if (tapJoyPlacement.isContentAvailable()) {
				// Content is shown if the loading screen was never initialized or is still
				// showing; if it was initialized but is no longer showing, the content is skipped
				// and showFinished is sent instead.
				if (!mLoadingScreen.isInitialized() || mLoadingScreen.isShowing()) {
					tapJoyPlacement.showContent();
				} else {
					onContentDismiss(tapJoyPlacement);
				}
			} else {
				// Missing content goes through the request-failure path with code 0, which ends in
				// a failed showStarted event.
				onRequestFailure(tapJoyPlacement, new TJError(0, "Content is not available for " + tapJoyPlacement.getName()));
			}
		}

		@Override
		public void onContentShow(final TJPlacement tapJoyPlacement) {
			// This callback ends the loading screen on the success path and sends showStarted with
			// no error.
			mLoadingScreen.dismiss();
			mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showStarted", null, mExtra));
		}

		@Override
		public void onContentDismiss(final TJPlacement tapJoyPlacement) {
			mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showFinished", null, mExtra));
		}

		@Override
		public void onClick(final TJPlacement tapJoyPlacement) {
			// Click events are sent without the mExtra tag map.
			mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "clicked", null, null));
		}

		@Override
		public void onPurchaseRequest(final TJPlacement tapJoyPlacement, final TJActionRequest tjActionRequest, String productId) {
		}

		@Override
		public void onRewardRequest(final TJPlacement tapJoyPlacement, final TJActionRequest tjActionRequest, String rewardId, int quantity) {
		}
	}
}
