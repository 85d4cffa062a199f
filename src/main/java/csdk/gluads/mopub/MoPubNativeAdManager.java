/*
 * Requests MoPub static native ads per placement name and hands each loaded ad to the app as a
 * NativeAdvertisement; the app draws native ads itself, and show is unsupported. load resolves an
 * ad unit id and, in a Runnable given to Common.runOnUIThread, builds a MoPubNative with the
 * shared renderer and local extras and makes the request. On success the SDK ad is stored under a
 * fresh uuid, and that id travels inside the loadFinished event. The app reports impressions and
 * clicks back with that id, which are looked up in mNativeAds; discard and destroy remove ids from
 * it.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import csdk.gluads.DebugSettings;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.NativeAdvertisement;
import csdk.gluads.NativeImage;
import csdk.gluads.PlacementEvent;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MoPubNativeAdManager implements IAdvertising{

    /**
     * Called during construction to resolve resource ids, and again in load and on privacy clicks,
     * so it must return an Activity from the moment the constructor runs.
     */
    private final Callable<Activity> mActivityGetter;
    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdId;
    /**
     * Loaded ads are keyed by the uuid generated on load, not by placement, so several ads of one
     * placement can be held at once.
     */
    private final Map<String, StaticNativeAd> mNativeAds;
    private final Map<String, Object> mLocalExtras;
    private final AtomicReference<IAdvertisingListener> mListener;

    /**
     * Built once from the view binder and registered on every MoPubNative that load creates.
     */
    private final MoPubStaticNativeAdRenderer mMoPubStaticNativeAdRenderer;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    public MoPubNativeAdManager(Callable<Activity> aActivityGetter,
                                Map<String, String> aPlacementToAdUnitId,
                                String aDefaultAdId,
                                KillSwitch aKillSwitch,
                                DebugSettings aDebugSettings){
        // Assigned first because getResourceId, used to build the view binder below, reads this
        // field.
        mActivityGetter = aActivityGetter;
        mListener = new AtomicReference<>((IAdvertisingListener)NullAdvertisingListener.INSTANCE);

        mPlacementToAdUnitId = Common.createMap(); // We need to be sure it's mutable
        mPlacementToAdUnitId.putAll(aPlacementToAdUnitId);

        mDefaultAdId = aDefaultAdId;

        mNativeAds = new ConcurrentHashMap<>();

        mLocalExtras = Common.createMap();
        mLocalExtras.put("kill-switch", aKillSwitch);
        mLocalExtras.put("debug-settings", aDebugSettings);

        // Binds the app's "static_native_ad" layout views by their resource names.
        final ViewBinder staticAdBinder = new ViewBinder.Builder(getResourceId("layout","static_native_ad"))
                .mainImageId(getResourceId("id","native_main_image"))
                .iconImageId(getResourceId("id","native_icon_image"))
                .titleId(getResourceId("id","native_title"))
                .textId(getResourceId("id","native_text"))
                .callToActionId(getResourceId("id","native_cta"))
                .privacyInformationIconImageId(getResourceId("id","native_privacy_information_icon_image"))
                .build();

        mMoPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(staticAdBinder);
    }

    @Override
    public boolean isLoaded(@NonNull String aAdvertisementType, @NonNull String aPlacement, @Nullable Map<String, Object> aExtras){
        // Always false: loaded native ads are delivered in the loadFinished event rather than held
        // per placement.
        return false;
    }

    @Override
    public void load(@NonNull String aAdvertisementType, @NonNull final String aPlacement, @Nullable Map<String, Object> aExtras){
        final String placementId = Common.get(mPlacementToAdUnitId, aPlacement, mDefaultAdId);

        if(TextUtils.isEmpty(placementId)){
            final IllegalArgumentException exception = new IllegalArgumentException("No mapping for " + aPlacement + ".");
            mLog.e("NATIVE_AD.LOAD.ERROR", "n", aPlacement, "l", "moPub", "e", exception);
            mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", aPlacement, "loadStarted", exception, null));
        }
        else{
            // The Context is fetched on the caller's thread before the Runnable. It is the
            // application context, shared by the request and by toGluAdsNativeAd.
            final Context context = Common.call(mActivityGetter).getApplicationContext();
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Each load creates a new MoPubNative, so repeated loads of one placement each
                    // produce their own loadFinished event.
                    final MoPubNative moPubNative = new MoPubNative(context, placementId, new MoPubNative.MoPubNativeNetworkListener() {
                        @Override
                        public void onNativeLoad(final NativeAd aAd) {
                            mLog.d("NATIVE_AD.LOAD.OK", "l", "moPub", "v", aAd.toString());
                            // The cast relies on the static renderer having produced the ad; it is
                            // the only renderer registered on this request.
                            final StaticNativeAd staticNativeAd = (StaticNativeAd)aAd.getBaseNativeAd();
                            final String id = Common.uuid();
                            // The placement name is passed as the placement of the
                            // NativeAdvertisement, matching the events.
                            final NativeAdvertisement nativeAd = toGluAdsNativeAd(id, aPlacement, staticNativeAd, context);
                            final Map<String, Object> extras = Collections.singletonMap("nativeAdvertisement", (Object)nativeAd);
                            // The ad is stored before the event goes out, so an impression or
                            // click reported from within the listener already finds the id.
                            mNativeAds.put(id, staticNativeAd);
                            mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", aPlacement, "loadFinished", null, extras));
                        }
                        @Override
                        public void onNativeFail(final NativeErrorCode aErrorCode) {
                            mLog.w("NATIVE_AD.LOAD.ERROR", "l", "moPub", "status", aErrorCode.toString());
                            // A failure carries the NativeErrorCode text as the exception message
                            // and no extras.
                            mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", aPlacement, "loadFinished", new Exception(aErrorCode.toString()), null));
                        }
                    });

                    moPubNative.registerAdRenderer(mMoPubStaticNativeAdRenderer);
                    moPubNative.setLocalExtras(mLocalExtras);
                    mLog.d("NATIVE_AD.LOAD", "l", "moPub");
                    // Sent before makeRequest so that loadStarted stays ahead of the loadFinished
                    // that either callback sends.
                    mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", aPlacement, "loadStarted", null, null));
                    moPubNative.makeRequest();
                }
            });
        }
    }

    @Override
    public void show(@NonNull String aAdvertisementType, @NonNull String aPlacement, @Nullable Map<String, Object> aExtras){
        // Always throws; the app renders from the NativeAdvertisement delivered in the load event.
        throw new UnsupportedOperationException("Can't show native advertisement. Application must render it by itself.");
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener aListener){
        mListener.set(aListener != null ? aListener : (IAdvertisingListener)NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String aAdvertisementType, @NonNull String aIdentifier, @Nullable Map<String, Object> aExtras){
        mLog.d("NATIVE_AD.IMPRESSION", "l", "moPub", "identifier", aIdentifier);
        // An id that was never loaded, or was already discarded or destroyed, throws
        // IllegalArgumentException instead of being ignored.
        final StaticNativeAd nativeAd = mNativeAds.get(aIdentifier);

        if (nativeAd == null){
            throw new IllegalArgumentException("Unknown identifier: " + aIdentifier + ".");
        }
        else{
            // The view argument is null because the app, not this class, owns the rendered view.
            nativeAd.recordImpression(/*No view is passed here*/null);
        }
    }

    @Override
    public void onAdvertisementClick(@NonNull String aAdvertisementType, @NonNull String aIdentifier, @Nullable Map<String, Object> aExtras){
        mLog.d("NATIVE_AD.CLICK", "l", "moPub", "identifier", aIdentifier, "extras", aExtras);
        final StaticNativeAd nativeAd = mNativeAds.get(aIdentifier);

        if (nativeAd == null){
            throw new IllegalArgumentException("Unknown identifier: " + aIdentifier + ".");
        }
        else{
            // The "privacyInformationIcon" extra chooses between the privacy link and the ad's own
            // click; when absent it counts as false.
            final boolean privacyInformationIconClicked = (Boolean)Common.get(aExtras, "privacyInformationIcon", false);

            if (privacyInformationIconClicked){
                if (TextUtils.isEmpty(nativeAd.getPrivacyInformationIconClickThroughUrl())){
                    mLog.w("NATIVE_AD.PRIVACY_CLICK.ERROR", "l", "moPub", "m", "linkIsEmpty");
                }
                else{
                    // Opens the privacy link with a plain ACTION_VIEW intent started from the
                    // Activity, so whichever app handles the URL shows it.
                    final Intent i = new Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(nativeAd.getPrivacyInformationIconClickThroughUrl()));

                    Common.call(mActivityGetter).startActivity(i);
                }
            }
            else{
                /**
                 * The click is handled on the UI thread.
                 */
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeAd.handleClick(null);
                    }
                });

            }
        }
    }

    @Override
    public void onPause(){
        // Do nothing
    }

    @Override
    public void onResume(){
        // Do nothing
    }

    @Override
    public void destroy(){
        // Copying first lets the map be cleared before any ad is destroyed, so later lookups by id
        // find nothing rather than a destroyed ad.
        final Collection<StaticNativeAd> ads = new ArrayList<>(mNativeAds.values()); // Copy before clearing the map
        mNativeAds.clear();
        for (StaticNativeAd ad : ads){
            ad.destroy();
        }
        // After this line, events from requests still in flight reach only
        // NullAdvertisingListener.
        mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void setUserIdentifier(@Nullable String aUserIdentifier, @Nullable Map<String, Object> aExtras){
        // Do nothing
    }

    @Override
    public void discard(@NonNull String aAdvertisementType, @NonNull String aIdentifier, @Nullable Map<String, Object> aExtras){
        mLog.d("NATIVE_AD.DISCARD", "l", "moPub", "identifier", aIdentifier, "extras", aExtras);
        // Only forgets the id; later impressions or clicks for it throw.
        mNativeAds.remove(aIdentifier);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> aProperties){
        // Do nothing
    }

    @Override
    public void internal_updateGDPRConsent(boolean aConsentMustBeSet, boolean aHasConsent){
        // Do nothing
    }

    /**
     * Maps the SDK fields in order: title, a null fourth field, text, call to action, then the
     * icon, main and privacy icon images. When the SDK gives no privacy icon URL, a path into the
     * app's own package file is used instead.
     */
    private static NativeAdvertisement toGluAdsNativeAd(String aId, String aPlacement, StaticNativeAd aNativeAd, Context aContext){
        return new NativeAdvertisement(aId, aPlacement,
                aNativeAd.getTitle(), null,
                aNativeAd.getText(),
                aNativeAd.getCallToAction(),
                toGluAdsNativeImage(aNativeAd.getIconImageUrl()),
                toGluAdsNativeImage(aNativeAd.getMainImageUrl()),
                toGluAdsNativeImage(aNativeAd.getPrivacyInformationIconImageUrl() == null ? getMoPubPrivacyInformationIconAssetPath(aContext) : aNativeAd.getPrivacyInformationIconImageUrl()));
    }

    private static NativeImage toGluAdsNativeImage(String aStringOrNull){
        // Width and height are set to 0. A null URL gives a null image, so an ad without an icon
        // has a null icon field.
        return aStringOrNull != null ? new NativeImage(aStringOrNull, 0, 0) : null;
    }

    private static String getMoPubPrivacyInformationIconAssetPath(Context aContext) {
        final ApplicationInfo appInfo = aContext.getApplicationInfo();
        return String.format("jar:file://%s!/assets/MPDAAIcon.png", appInfo.sourceDir);
    }

    private int getResourceId(String aType, String aName){
        final String packageName = Common.call(mActivityGetter).getPackageName();
        final Resources resources = Common.call(mActivityGetter).getResources();
        // Looks the name up in the app's package. Resources.getIdentifier returns 0 when no such
        // resource exists, and that 0 goes into the view binder unchanged.
        return resources.getIdentifier(aName, aType, packageName);
    }
}
