/*
 * Keeps preloaded VAST video ads cached on disk, in step with two in-memory journals: offerCache
 * (offer id to parsed ad data) and assetCache (asset key to video file state). A preload directive
 * flows through downloadVastXml, which follows wrapper tags until it reaches a video URL. That URL
 * is hashed into an asset key, and cacheVideoAsset downloads the file, running one video download
 * at a time. Both maps are read and changed only on the main thread. File work (journal load and
 * save, asset deletion, cache clearing) goes to a single-threaded disk executor, and its results
 * come back through mainHandler. loadCacheJournalFromDisk must finish before directives are acted
 * on.
 */
package com.draratix.android.sdk.preload;

import android.content.Context;
import android.os.Handler;

import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.api.data.AdToPreload;
import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.PausableExecutor;
import com.draratix.android.sdk.utility.Utils;
import com.draratix.android.sdk.vast.VastVideoDownloadTask;
import com.draratix.android.sdk.vast.VastXMLContent;
import com.draratix.android.sdk.vast.VastXMLDownloadTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import static com.draratix.android.sdk.utility.DraraTixErrorType.HYPRErrorTypeFailureToLoad;
import static com.draratix.android.sdk.utility.DraraTixErrorType.HYPRErrorTypeParsingStatusFailedWithNoData;
import static com.draratix.android.sdk.utility.DraraTixErrorType.HYPRErrorTypeUnspecified;
import static com.draratix.android.sdk.utility.DraraTixErrorType.HYPRErrorTypeVastCachingAssetError;
import static com.draratix.android.sdk.utility.DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError;
import static com.draratix.android.sdk.utility.DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError;
import static com.draratix.android.sdk.utility.Utils.assertRunningOnMainThread;

/**
 * This file contains the cache controller used to download assets to disk. All
 * methods within this class are intended to be invoked and only invoked on the main thread.
 */
public class CacheController implements CacheControllerIf {

    /**
     * Static, so every instance shares it, and each constructor call replaces it. Having one
     * thread keeps journal writes, deletions and clears in the order they were submitted.
     */
    private static PausableExecutor diskIoExecutor;
    /**
     * Single-thread pool shared by VAST XML tasks and video download tasks, so at most one of them
     * runs at any time.
     */
    private static ExecutorService vastDownloadExecutor;
    /**
     * Each future holds the handle of the most recent task of its kind. A new submission
     * overwrites the old handle, and these results are never read in this class.
     */
    Future<Boolean> loadJournalFuture;
    Future<Boolean> diskInitFuture;
    Future<Boolean> retrieveAssetFuture;
    Future<Boolean> journalWriteFuture;
    Future<Boolean> removeAssetFuture;
    Future<Boolean> clearCacheFuture;
    // In-memory map of offerId to OfferCacheEntity. Populated from cache journal.
    Map<String, OfferCacheEntity> offerCache = new LinkedHashMap<>(0);
    // In-memory map of asset key to AssetCacheEntity. Populated from cache journal.
    Map<String, AssetCacheEntity> assetCache = new LinkedHashMap<>(0);
    /**
     * True from the start of a journal load until the main-thread post installs the loaded maps.
     * While it is true, preload directives are dropped.
     */
    boolean isLoadingJournal = false;
    /**
     * Video downloads waiting for the running one to finish, in arrival order. Entries are drained
     * by onVastVideoDownloadPostExecute.
     */
    private Queue<VastVideoDownloadTask> pendingVastDownloads = new LinkedList<>();
    /**
     * Set when a video task is started directly. It is cleared by onVastVideoDownloadPostExecute
     * once the queue is empty, and also by clearCache.
     */
    private boolean isVastDownloadRunning = false;
    ClientErrorControllerIf clientErrorController;
    /**
     * Used to hand results from the disk thread back to the main thread, where the maps may be
     * touched.
     */
    private final Handler mainHandler;
    private final CacheSerializer<OfferCacheEntity> offerCacheSerializer;
    private final CacheSerializer<AssetCacheEntity> assetCacheSerializer;
    private Context context;

    /**
     * Constructs a cache controller with the given parameters.
     *
     * @param mainHandler           handler tied to main UI thread
     * @param offerCacheSerializer  object responsible for serializing offer cache journal
     * @param assetCacheSerializer  object responsible for serializing asset cache journal
     * @param clientErrorController object responsible for handling client errors
     * @param context               application context, used for caching assets to internal storage
     */
    public CacheController(Handler mainHandler,
                           CacheSerializer<OfferCacheEntity> offerCacheSerializer,
                           CacheSerializer<AssetCacheEntity> assetCacheSerializer,
                           ClientErrorControllerIf clientErrorController,
                           Context context) {
        // Enforces the class rule that every entry point runs on the main thread.
        assertRunningOnMainThread();
        this.mainHandler = mainHandler;
        this.offerCacheSerializer = offerCacheSerializer;
        this.assetCacheSerializer = assetCacheSerializer;
        this.clientErrorController = clientErrorController;
        this.context = context;
        // Replaces the shared disk executor for all instances. Tasks already queued on the
        // previous one are not moved.
        diskIoExecutor = new PausableExecutor("draratix_disk_io_thread", 1);

        vastDownloadExecutor = BaseThreadPoolExecutor.newFixedThreadPool("draratix_vast_download_thread",1);

    }

    /**
     * Loads the cache state from disk. This is performed in a separate thread because it will
     * potentially perform file I/O.
     *
     * @param context          application context used to save files to internal storage.
     * @param cacheLoadListener listener called when cache has been loaded
     */
    @Override
    public void loadCacheJournalFromDisk(final Context context,
                                         final CacheLoadListener cacheLoadListener) {
        // Only the main thread may set isLoadingJournal, because handleOfferToPreloadDIrective
        // reads it there.
        assertRunningOnMainThread();
        // Directives that arrive from here until the load's post runs are ignored, not queued.
        isLoadingJournal = true;
        // The whole load runs on the disk thread, which lines it up after any earlier journal
        // writes or clears.
        loadJournalFuture = diskIoExecutor.submit(
            new Callable<Boolean>() {
                @Override
                public Boolean call () {
                    // The disk cache is initialised before its size is checked further down.
                    DiskLruCacheHelper.initDiskCache(context);
                    JSONObject offerCacheJournalJson = null;
                    JSONObject assetCacheJournalJson = null;

                    // Load caches from serializers
                    try {
                        // A load error is only logged here. It leaves the JSON null, and the null
                        // check below handles both errors the same way.
                        offerCacheJournalJson = offerCacheSerializer.loadCacheJournalFromDisk(context);
                    } catch (IOException e) {
                        DraraTixLog.e("IOException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                    } catch (JSONException e) {
                        DraraTixLog.e("JSONException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                    }
                    try {
                        assetCacheJournalJson = assetCacheSerializer.loadCacheJournalFromDisk(context);
                    } catch (IOException e) {
                        DraraTixLog.e("IOException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                    } catch (JSONException e) {
                        DraraTixLog.e("JSONException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                    }

                    // A missing or unreadable journal is reported and then treated as empty. That
                    // empty map can trigger the full wipe below.
                    if (offerCacheJournalJson == null) {
                        String errorMessage = "Error loading offer cache state from disk.";
                        DraraTixLog.e(errorMessage);
                        clientErrorController.sendClientError(HYPRErrorTypeFailureToLoad, errorMessage, 2);
                        offerCacheJournalJson = new JSONObject();
                    }
                    if (assetCacheJournalJson == null) {
                        String errorMessage = "Error loading asset cache state from disk.";
                        DraraTixLog.e(errorMessage);
                        clientErrorController.sendClientError(HYPRErrorTypeFailureToLoad, errorMessage, 2);
                        assetCacheJournalJson = new JSONObject();
                    }

                    // Initialize offerCache and assetCaches with loaded data. If any data missing
                    // initialize cache with empty map and delete files for stored assets

                    LinkedHashMap<String, OfferCacheEntity> localOfferCache = new LinkedHashMap<>(0);
                    LinkedHashMap<String, AssetCacheEntity> localAssetCache = new LinkedHashMap<>(0);
                    try {
                        // If parsing throws, the empty map created above is kept, so a bad journal
                        // is treated like a missing one.
                        localOfferCache = offerCacheSerializer.populateOfferCacheJournal(offerCacheJournalJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        localAssetCache = assetCacheSerializer.populateAssetCacheJournal(assetCacheJournalJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Files on disk that neither journal can account for are wiped. For example,
                    // if the offer journal yields 3 entries but the asset journal yields 0, and
                    // the disk cache holds files, everything is cleared and both maps start empty.
                    // When the disk cache is empty, partial journals are kept as loaded.
                    if ((localOfferCache.size() == 0 || localAssetCache.size() == 0) && DiskLruCacheHelper.getSize() > 0) {
                        String error = "Error loading cache state from disk. Clearing cache.";
                        DraraTixLog.e(error);
                        DiskLruCacheHelper.clearAllCache();
                        // Re-initialises the disk cache right after clearing, so later directives
                        // see an initialised cache.
                        DiskLruCacheHelper.initDiskCache(context);
                        localOfferCache = new LinkedHashMap<String, OfferCacheEntity>(0);
                        localAssetCache = new LinkedHashMap<String, AssetCacheEntity>(0);
                    }

                    // Final copies, so the main-thread runnable can capture them.
                    final LinkedHashMap<String, OfferCacheEntity> offerCache = localOfferCache;
                    final LinkedHashMap<String, AssetCacheEntity> assetCache = localAssetCache;

                    // The maps are swapped on the main thread, not the disk thread, because only
                    // the main thread may touch them.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            assertRunningOnMainThread();
                            // These assignments replace the map objects. References taken earlier
                            // through getOfferCacheMap or getAssetCacheMap keep pointing at the
                            // old maps.
                            CacheController.this.offerCache = offerCache;
                            CacheController.this.assetCache = assetCache;
                            isLoadingJournal = false;
                            // The listener is optional and runs only after the maps are installed
                            // and the loading flag is cleared.
                            if (null != cacheLoadListener) cacheLoadListener.onCacheJournalLoaded();
                        }
                    });
                    return true;
                }
            });
    }

    /**
     * Handles a preload directive to cache, retain, refresh or remove an offer.
     *  @param adToPreload the ad to preload together with its directive
     */
    @Override
    public void handleOfferToPreloadDIrective(AdToPreload adToPreload) {
        assertRunningOnMainThread();
        // While the journal is loading, the directive is logged and dropped. The caller must send
        // it again after the load listener fires.
        if (isLoadingJournal) {
            DraraTixLog.i("Loading Cache State: " + isLoadingJournal);
        }  else if ( !DiskLruCacheHelper.isDiskCacheInitialized()){
            diskInitFuture = diskIoExecutor.submit(
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call () {
                            return DiskLruCacheHelper.initDiskCache(context);
                        }
                    });
            // This reads the state right after submitting, so the queued init on the disk thread
            // may not have run yet.
            String logMessage = "DiskLruCache Init State: " + DiskLruCacheHelper.isDiskCacheInitialized();
            DraraTixLog.e(logMessage);
            clientErrorController.sendClientError(HYPRErrorTypeVastCachingAssetError, logMessage, 3);
        } else {
            // Directives are compared ignoring case. An unrecognised non-null directive matches no
            // branch and does nothing.
            String directive = adToPreload.directive;
            if (directive != null) {
                if ("cache".equalsIgnoreCase(directive)) {
                    cacheOffer(adToPreload);
                } else if ("retain".equalsIgnoreCase(directive)) {
                        assertRunningOnMainThread();
                        DraraTixLog.d("RETAIN DIRECTIVE");
                        OfferCacheEntity vastCacheEntity = offerCache.get(adToPreload.id);
                        if (vastCacheEntity != null) {
                            applyPreloadSettings(adToPreload, vastCacheEntity);
                            // The tag was never parsed successfully, so the whole chain restarts
                            // from the XML download.
                            if (!vastCacheEntity.parsed) {
                                downloadVastXml(adToPreload.id);
                            } else {
                                // The parsed offer's asset entry is looked up by the asset key
                                // saved when its XML was parsed.
                                AssetCacheEntity assetCacheEntity = assetCache.get(vastCacheEntity.assetKey);
                                if (assetCacheEntity == null) {
                                    // The asset entry is gone, for example dropped by
                                    // removeOfferFromAssetCache. Downloading the XML again
                                    // recreates it and then caches the video.
                                    downloadVastXml(adToPreload.id);
                                } else if (!assetCacheEntity.cacheComplete) {
                                    // The asset is known but its file is not complete, so only the
                                    // video download is restarted.
                                    cacheVideoAsset(vastCacheEntity.assetKey, assetCacheEntity.assetUrl, adToPreload.id);
                                }
                            }
                        } else {
                            // No entry exists, so retain behaves like cache. removeOffer does
                            // nothing here because the id is absent.
                            removeOffer(adToPreload.id);
                            cacheOffer(adToPreload);
                        }
                } else if ("refresh".equalsIgnoreCase(directive)) {
                    assertRunningOnMainThread();
                    DraraTixLog.d("REFRESH DIRECTIVE");
                    // Refresh forces the VAST tag to be fetched and parsed again while keeping the
                    // existing entry.
                    OfferCacheEntity vastCacheEntity = offerCache.get(adToPreload.id);
                    if (vastCacheEntity != null) {
                        applyPreloadSettings(adToPreload, vastCacheEntity);
                        // Dropping the old wrapper chain restarts loop detection and makes the XML
                        // download begin again at the top-level tag.
                        vastCacheEntity.vastTagURIs.clear();
                        // An invalid new tag URL is ignored, and the previously stored URL is
                        // fetched again.
                        if (Utils.isValidUrl(adToPreload.vastTagUrl)) {
                            vastCacheEntity.url = adToPreload.vastTagUrl;
                        }
                        vastCacheEntity.vastTagURIs.add(vastCacheEntity.url);
                        vastCacheEntity.parsed = false;
                        offerCache.put(adToPreload.id, vastCacheEntity);
                        // Only the offer journal is written. The asset entries are left as they
                        // are until the new XML picks an asset.
                        saveCacheJournal(true, false);
                    }
                    // This runs even without an existing entry. In that case downloadVastXml finds
                    // no entry and returns without doing anything.
                    downloadVastXml(adToPreload.id);
                } else if ("remove".equalsIgnoreCase(directive)) {
                    removeOffer(adToPreload.id);
                }
            } else {
                // A directive that is null is logged and nothing else happens.
                DraraTixLog.e("Directive is null for offer: " + adToPreload.id);
            }
        }
    }

    /**
     * Cache the offer.
     * Store the id, URL, VAST tag, key,
     * @param adToPreload the ad to preload
     */
    private void cacheOffer(AdToPreload adToPreload) {
        assertRunningOnMainThread();
        DraraTixLog.d("CACHE DIRECTIVE");

        assertRunningOnMainThread();
        // Starts a fresh entry, overwriting any existing entry for the same id along with its
        // counters and parse state.
        OfferCacheEntity vastCacheEntity = new OfferCacheEntity();
        vastCacheEntity.url = adToPreload.vastTagUrl;
        // The URI chain begins with the top-level tag. downloadVastXml always fetches the last URI
        // in this chain.
        vastCacheEntity.vastTagURIs.add(adToPreload.vastTagUrl);
        applyPreloadSettings(adToPreload, vastCacheEntity);
        // No journal is saved here. The entry is persisted once its XML download completes or
        // fails.
        getOfferCacheMap().put(adToPreload.id, vastCacheEntity);
        // Starts the cache chain: XML download, then the asset entry, then the video download.
        downloadVastXml(adToPreload.id);
    }

    /**
     * Remove offer from cache.
     * @param offerId identifier for the offer
     */
    private void removeOffer(String offerId) {
        assertRunningOnMainThread();
        DraraTixLog.d("REMOVE DIRECTIVE");
        OfferCacheEntity vastCacheEntity = offerCache.get(offerId);
        // Removing an unknown id does nothing and does not save a journal.
        if (vastCacheEntity != null) {
            offerCache.remove(offerId);
            // Passes no key, so if the asset map is empty no file is deleted.
            removeOfferFromAssetCache(offerId, null);
            // Both journals are saved, because the offer map and asset links have both changed.
            saveCacheJournal(true, true);
        }
    }

    /**
     * Copy over AdToPreload settings.
     * @param adToPreload directive holding the settings to copy
     * @param offerCacheEntity existing cache entry
     */
    private static void applyPreloadSettings(AdToPreload adToPreload,
                                             OfferCacheEntity offerCacheEntity) {
        // Only these three flags are copied. The URL and the parse state are left for the caller
        // to set.
        offerCacheEntity.reportCachedAssets = adToPreload.reportCachedAssets;
        offerCacheEntity.relayForOffersAvailable = adToPreload.relayForOffersAvailable;
        offerCacheEntity.relayForCatalogFrame = adToPreload.relayForCatalogFrame;
    }

    /**
     * Remove an offer object from the asset cache. Deletes files from disk if needed
     *
     * @param offerId identifier for the offer
     */
    protected final void removeOfferFromAssetCache(String offerId, String assetKey) {
        assertRunningOnMainThread();
        // Scans every asset, so one offer id is unlinked from all assets that list it.
        Iterator<AssetCacheEntity> it = assetCache.values().iterator();

        // When the asset map is empty there is nothing to unlink, and only the given key's file is
        // deleted, if a key was passed.
        if (assetCache.size() > 0) {
            while (it.hasNext()) {
                AssetCacheEntity asset = it.next();
                if (asset != null) {
                    // Stops at the first match, since an id appears at most once in the set.
                    Iterator<String> otpIt = asset.offersToPreloadIdSet.iterator();
                    while (otpIt.hasNext()) {
                        String otp = otpIt.next();
                        if (otp.equals(offerId)) {
                            otpIt.remove();
                            break;
                        }
                    }
                    // Any asset with no remaining offers is dropped from the map, including one
                    // that was already empty. Its file is then deleted using the MD5 of its URL,
                    // the same key derivation downloadVastXml uses.
                    if (asset.offersToPreloadIdSet.size() == 0) {
                        it.remove();
                        //remove the asset from disk also
                        removeAssetFromDisk(Utils.convertToMD5(asset.assetUrl));
                    }
                }
            }
        } else if (null != assetKey) {
            // This fallback covers callers that know an asset key even though the map holds
            // nothing.
            removeAssetFromDisk(assetKey);
        }

    }

    /**
     * Returns the asset cache entity linked to the given offer, or null if there is none.
     *
     * @param offerId identifier for the offer
     */
    public AssetCacheEntity getAssetCacheEntityFromOfferId(String offerId) {
        assertRunningOnMainThread();
        // Linear scan in the map's insertion order. If several assets list the offer, the first
        // one found wins.
        Iterator<AssetCacheEntity> it = assetCache.values().iterator();

        while (it.hasNext()){
            AssetCacheEntity asset = it.next();
            Iterator<String> otpIt = asset.offersToPreloadIdSet.iterator();
            while (otpIt.hasNext()) {
                String otp = otpIt.next();
                if (otp.equals(offerId)) {
                    return asset;
                }
            }
        }
        // Null means no asset currently references this offer.
        return null;
    }

    /**
     * Downloads the Vast XML given the appropriate url. Retries a set number of times if failures
     * occur. If no more retries, and failed to download, parse, or cache, returns null.
     *
     * @param offerId unique identifier for the offer
     */
    protected final void downloadVastXml(final String offerId) {
        assertRunningOnMainThread();
        // An unknown offer id makes this method do nothing. The refresh branch relies on this.
        final OfferCacheEntity offerEntry = offerCache.get(offerId);
        if (offerEntry != null) {
            // Fetches the newest URI in the chain. After a wrapper this is the URI the wrapper
            // pointed to, not the original tag.
            String offerUrl = offerEntry.vastTagURIs.get(
                offerEntry.vastTagURIs.size() - 1);
            // An invalid URL ends the offer: it is removed along with its asset links, and then
            // logged.
            if (offerUrl != null && Utils.isValidUrl(offerUrl)) {
                // Every callback runs on the main thread and changes offerEntry, the entry
                // captured when this download began.
                VastXMLDownloadTask downloadTask = new VastXMLDownloadTask(new VastXMLDownloadTask.VastXmlDownloadListener() {
                    @Override
                    public void onVastXmlDownloadComplete(VastXMLContent vastXMLContent) {
                        assertRunningOnMainThread();
                        DraraTixLog.d("Vast xml download complete for url: " + offerEntry.url);
                        
                        // Assets are keyed by the MD5 of the video URL, so offers that resolve to
                        // the same video share one asset entry and one file. After updating the
                        // entry, both journals are saved and the video download starts under this
                        // key.
                        String assetKey = Utils.convertToMD5(vastXMLContent.getVideoURL());

                        // Update vastCacheEntity with new data
                        assertRunningOnMainThread();
                        VastVideoTracking vastVideoTracking = VastVideoTracking.getVastVideoTracking(vastXMLContent.getTrackingPixels());
                        String lastParseDate = Utils.getCurrentDateAsString();
                        //now set the asset key before creating the video cache entity
                        final String videoAssetKey = Utils.convertToMD5(vastXMLContent.getVideoURL());

                        if (offerEntry != null) {
                            offerEntry.lastParseDate = lastParseDate;
                            offerEntry.vastVideoTracking = vastVideoTracking;
                            offerEntry.assetKey = videoAssetKey;
                            // The key is added to assetKeys, while assetKey holds only the latest
                            // one.
                            offerEntry.assetKeys.add(videoAssetKey);
                            // Both failure counters reset on success, so later retries get their
                            // full budget again.
                            offerEntry.tagDownloadFailures = 0;
                            offerEntry.tagParseFailures = 0;
                            offerEntry.parsed = true;
                            offerEntry.skipOffset = vastXMLContent.getSkipOffset();
                            offerEntry.videoDuration = vastXMLContent.getVideoDuration();
                            offerEntry.clickThroughUrl = vastXMLContent.getClickThrough();
                            offerEntry.vastXmlTag = vastXMLContent.xmlString;

                            //update the asset cache entry and create one if it doesn't exist already
                            AssetCacheEntity assetCacheEntity = assetCache.get(videoAssetKey);
                            // The first offer to resolve to a video creates its asset entry. Later
                            // offers reuse it and only add themselves to its offer set.
                            if(assetCacheEntity == null){
                                assetCacheEntity = new AssetCacheEntity();
                                assetCacheEntity.assetUrl = vastXMLContent.getVideoURL();
                                assetCache.put(videoAssetKey, assetCacheEntity);
                            }
                            //adding it irrespective if asset is null or not
                            assetCacheEntity.offersToPreloadIdSet.add(vastXMLContent.key);

                        } else {
                            // Should never happen but it's good to have a log here just in case.
                            String errorMessage = "Cannot find vastCacheEntity " +
                                    "inside the hashmap, something is wrong! PreloadOffer id: " +
                                    vastXMLContent.key;
                            DraraTixLog.e(errorMessage);
                            clientErrorController.sendClientError(HYPRErrorTypeUnspecified, errorMessage, 4);
                        }
                        // Save cache journal
                        saveCacheJournal(true, true);

                        // Cache video file
                        // Continue cache chain
                        cacheVideoAsset(assetKey,
                                vastXMLContent.getVideoURL(), offerId);
                    }

                    @Override
                    public void onVastXmlDownloadFailure(String key) {
                        assertRunningOnMainThread();
                        // Failures are counted per offer and survive across directives until a
                        // successful parse resets them.
                        DraraTixLog.d("Vast xml download failure for url: " + offerEntry.url);
                        offerEntry.tagDownloadFailures++;
                        // Retries while the count is at most 2. Starting from 0, failures 1 and 2
                        // each retry and failure 3 stops, so there are three attempts in all.
                        if (offerEntry.tagDownloadFailures <= 2) {
                            // The retry fetches the last chain URI again, so a failure inside a
                            // wrapper chain retries that hop, not the top-level tag.
                            downloadVastXml(offerId);
                        } else {
                            // Save cache journal, maintain asset cache because last known offer
                            // cache updated with successful retrieval of vast still exists
                            saveCacheJournal(true, false);
                        }
                    }

                    @Override
                    public void onVastXmlParseFailure(String key, String errorMessage, int lengthOfVastXmlString) {
                        assertRunningOnMainThread();
                        // Parse failures are counted and reported but never retried here.
                        offerEntry.tagParseFailures++;

                        // The error type depends on whether the response body was empty.
                        if(lengthOfVastXmlString == 0){
                            clientErrorController.sendClientError(HYPRErrorTypeParsingStatusFailedWithNoData, errorMessage, 2);
                        }else{
                            clientErrorController.sendClientError(HYPRErrorTypeVastParsingVastTagError, errorMessage, 4);
                        }

                        // Save cache journal, maintain asset cache
                        saveCacheJournal(true, false);
                    }

                    @Override
                    public void onVastXmlWrapper(VastXMLContent vastXMLContent) {
                        assertRunningOnMainThread();
                        DraraTixLog.d("Vast wrapper for url: " + offerEntry.url);
                        // The wrapper's next URI already appears in the chain, so following it
                        // would loop. The chain stops here with no retry and no journal save.
                        if (offerEntry.vastTagURIs.contains(vastXMLContent.getVastTagURI())) {
                            String errorMessage = "Detecting infinite Vast wrapper loop.";
                            DraraTixLog.e(errorMessage);
                            clientErrorController.sendClientError(HYPRErrorTypeVastParsingVastTagError, errorMessage, 4);
                        } else {
                            // Update the tracking pixel for wrapper case
                            VastVideoTracking aggregatedVastVideoTracking = VastVideoTracking.getVastVideoTracking(offerEntry.vastVideoTracking, vastXMLContent.getTrackingPixels());
                            // Tracking pixels from each wrapper hop are merged with those already
                            // collected, so the final ad keeps the tracking of the whole chain.
                            offerEntry.vastVideoTracking = aggregatedVastVideoTracking;
                            // Appending makes the new URI the last one in the chain, which the
                            // recursive call below then fetches.
                            offerEntry.vastTagURIs.add(vastXMLContent.getVastTagURI());
                            downloadVastXml(offerId);
                        }
                    }
                },
                offerId, context);
                // Shares the single download thread with video tasks, so XML and video work never
                // overlap.
                downloadTask.executeOnExecutor(vastDownloadExecutor, offerUrl);
            } else {
                // Removes before logging, so an offer with an unusable URL is dropped along with
                // any assets only it used.
                removeOffer(offerId);
                DraraTixLog.e("OfferCacheEntity or offer url is null for key: " + offerId);
            }
        }
    }

    /**
     * Caches video asset to disk if not already cached. If the asset already exists on disk, do
     * nothing. After caching, run the callback at the end of the task.
     * @param key asset key
     * @param url asset url
     */
    protected final void cacheVideoAsset(final String key,
                                         String url,
                                         final String offerId) {
        assertRunningOnMainThread();
        // Nothing happens when the asset entry is missing or already complete. A retain directive
        // or setAssetIncomplete is needed to trigger another download.
        AssetCacheEntity assetCacheEntity = assetCache.get(key);
        if (assetCacheEntity != null) {
            if (!assetCacheEntity.cacheComplete) {
                // The task's callbacks check again that the offer and asset still exist, because
                // either may have been removed while the download was queued or running.
                VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(context,
                 new VastVideoDownloadTask.VastVideoDownloadTaskListener() {
                    // Fetch from asset cache on main thread, return if asset null
                    // Checks that assetCache still contains the asset
                    private AssetCacheEntity getAssetCacheEntityAndCheckPresence(String assetKey) {
                        // Returns null when the offer or the asset is gone. In either case it
                        // first unlinks the offer from all assets, deleting any files that no
                        // longer have an offer.
                        assertRunningOnMainThread();
                        AssetCacheEntity assetCacheEntity = null;
                        // checks that the offer is still cached
                        if (offerCache.containsKey(offerId)) {
                            // Attempt to fetch the asset and check if it was deleted
                            assetCacheEntity = assetCache.get(assetKey);
                            // The offer still exists but the asset entry was removed. Unlinking
                            // the offer with the key also deletes the file when the asset map is
                            // empty.
                            if (assetCacheEntity == null) {
                                // Update the cache to remove the offerId from any assets (even though
                                // this assetKey should be null)
                                removeOfferFromAssetCache(offerId, assetKey);
                            }
                        } else {
                            // Offer must have been removed
                            removeOfferFromAssetCache(offerId, assetKey);
                        }
                        // Callers skip their updates and journal saves when this is null.
                        return assetCacheEntity;
                    }

                    @Override
                    public void onVastVideoDownloadSuccess(String assetKey, long size, boolean isValid) {
                        assertRunningOnMainThread();
                        // A null result means the download is ignored, so the file stays on disk
                        // unless the cleanup above deleted it.
                        AssetCacheEntity assetCacheEntity = getAssetCacheEntityAndCheckPresence(assetKey);
                        if (assetCacheEntity != null) {
                            // A file that downloaded but will not play is deleted and counted as a
                            // failure, with no retry.
                            if (isValid) {
                                DraraTixLog.d("Video successfully cached for url: " +
                                        assetCacheEntity.assetUrl);
                                // If the asset cache becomes out of sync, on success re-sync it
                                assetCacheEntity.offersToPreloadIdSet.add(offerId);
                                // The recorded length comes from the task, and the timestamp marks
                                // when the asset became complete.
                                assetCacheEntity.length = size;
                                assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                                assetCacheEntity.assetCachingFailures = 0;
                                // Only complete assets are skipped by cacheVideoAsset and by the
                                // queue drain.
                                assetCacheEntity.cacheComplete = true;
                            } else {
                                DraraTixLog.d("Video is not playable for url: " +
                                        assetCacheEntity.assetUrl);
                                // The entry stays in the map with cacheComplete still false, so a
                                // later retain can try again.
                                removeAssetFromDisk(assetKey);
                                // This counter is shared with the download-failure path, so failed
                                // validity checks use up the retry budget below.
                                assetCacheEntity.assetCachingFailures++;
                            }

                            // Save cache journal, maintain asset cache
                            saveCacheJournal(false, true);
                        }

                    }

                    @Override
                    public void onVastVideoDownloadFailure(String assetKey, boolean hasOutOfMemoryError, boolean skipRetry) {
                        assertRunningOnMainThread();
                        // Counts the failure before deciding whether to retry.
                        AssetCacheEntity assetCacheEntity = getAssetCacheEntityAndCheckPresence(assetKey);
                        if (assetCacheEntity != null) {
                            DraraTixLog.w("Error caching video for url: " +
                                    assetCacheEntity.assetUrl);
                            // Retries while the count is at most 2. From 0, two retries follow the
                            // first two failures and the third failure stops. Any earlier failures
                            // of the asset count toward this limit.
                            assetCacheEntity.assetCachingFailures++;
                            // An out-of-memory failure deletes the partial file and never retries.
                            if(hasOutOfMemoryError){
                                removeAssetFromDisk(assetKey);

                                // Save cache journal, maintain asset cache
                                saveCacheJournal(false, true);
                            }
                            else if (!skipRetry && assetCacheEntity.assetCachingFailures <= 2) {
                                // While a download counts as running, this call adds the retry to
                                // the pending queue instead of starting it.
                                cacheVideoAsset(assetKey, url, offerId);
                            } else {
                                // Save cache journal, maintain asset cache
                                saveCacheJournal(false, true);
                            }
                        }

                    }

                    @Override
                    public void onVastVideoDownloadAlreadyCached(String assetKey, long size) {
                        assertRunningOnMainThread();
                        AssetCacheEntity assetCacheEntity = getAssetCacheEntityAndCheckPresence(assetKey);
                        if (assetCacheEntity != null) {
                            DraraTixLog.d("Video already cached for url: " +
                                    assetCacheEntity.assetUrl);
                            // A cached file found on disk marks the asset complete without
                            // downloading it again. Details are written only the first time.
                            if (!assetCacheEntity.cacheComplete) {
                                assetCacheEntity.length = size;
                                assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                                assetCacheEntity.assetCachingFailures = 0;
                                assetCacheEntity.cacheComplete = true;
                            }
                            // If the asset cache becomes out of sync, on already cached, re-sync it
                            assetCacheEntity.offersToPreloadIdSet.add(offerId);

                            // Save cache journal, maintain asset cache
                            saveCacheJournal(false, true);
                        }

                    }

                    @Override
                    public void onVastVideoDownloadPostExecute() {
                        assertRunningOnMainThread();
                        DraraTixLog.d("onVastVideoDownloadPostExecute");
                        // Drains the queue until one task is started or the queue is empty. Tasks
                        // whose offer or asset has gone, or whose asset finished meanwhile, are
                        // thrown away.
                        boolean runNext = true;
                        while (runNext) {
                            // Only one queued task is started per call. The rest wait for that
                            // task's own post-execute call.
                            if (pendingVastDownloads.size() > 0) {
                                VastVideoDownloadTask task = pendingVastDownloads.remove();
                                // The presence check also unlinks the offer from assets when it
                                // finds the offer or asset gone.
                                AssetCacheEntity assetCacheEntity = getAssetCacheEntityAndCheckPresence(task.key);
                                // Execute task if assetCacheEntity still exists and has not been
                                // cached since put on hold
                                if (assetCacheEntity != null && !assetCacheEntity.cacheComplete) {
                                    // Runs on the same single download thread as the other tasks.
                                    task.executeOnExecutor(vastDownloadExecutor);
                                    // Exit loop
                                    runNext = false;
                                }
                            } else {
                                // No more pending downloads, exit loop
                                runNext = false;
                            }
                        }

                        // No more tasks to execute
                        if (pendingVastDownloads.size() == 0) {
                            // The flag is cleared only when the queue is empty. While tasks remain
                            // queued, new requests keep joining the queue.
                            isVastDownloadRunning = false;
                        }
                    }
                }, key, url, clientErrorController);

                // Only run a single video download task at a time
                if (pendingVastDownloads.size() == 0 && !isVastDownloadRunning) {
                    // The flag is set before the task starts, so any cacheVideoAsset call before
                    // post-execute goes into the queue.
                    isVastDownloadRunning = true;
                    vastVideoDownloadTask.executeOnExecutor(vastDownloadExecutor);
                } else {
                    // Queued tasks are started later by onVastVideoDownloadPostExecute of the
                    // running task.
                    pendingVastDownloads.add(vastVideoDownloadTask);
                }
            }
        }
    }

    @Override
    public void setAssetIncomplete (String assetKey) {
        // Marks a known asset as not fully cached and saves the asset journal. The next retain
        // directive for an offer using it then downloads the video again.
        assertRunningOnMainThread();
        if (assetCache != null) {
            AssetCacheEntity asset =  assetCache.get(assetKey);
            if (asset != null) {
                asset.cacheComplete = false;
                saveCacheJournal(false, true);
            }
        }
    }

    /**
     * Clears the cache map and deletes any associated files with the given key.
     */
    @Override
    public void clearCache(final Context context) {
        assertRunningOnMainThread();
        DraraTixLog.d("clearCache");

        assertRunningOnMainThread();
        // Downloads are cancelled before the maps are cleared, so late callbacks find nothing to
        // update.
        VastXMLDownloadTask.cancelAllTasks();
        VastVideoDownloadTask.cancelAllTasks();
        // Forgets queued video downloads and resets the running flag, so the next cacheVideoAsset
        // starts at once.
        pendingVastDownloads.clear();
        isVastDownloadRunning = false;

        // clear the primary data structures
        offerCache.clear();
        assetCache.clear();
        // Submits empty journals to be written. Since the disk thread runs tasks in order, this
        // write comes before the file deletion queued below.
        saveCacheJournal(true, true);

        // The disk work is asynchronous, and the maps are already empty when this method returns.
        clearCacheFuture = diskIoExecutor.submit(
            new Callable<Boolean>() {
                @Override
                public Boolean call () {
                    // Wipes the disk cache and initialises it again, so later directives find it
                    // ready.
                    DiskLruCacheHelper.clearAllCache();
                    boolean isossuccess = DiskLruCacheHelper.initDiskCache(context);
                    // Journal files that cannot be deleted are only logged. The method's result
                    // reflects only the cache re-initialisation.
                    if (!offerCacheSerializer.deleteCacheFile()) {
                        DraraTixLog.e("Error deleting file in internal storage");
                    }
                    if (!assetCacheSerializer.deleteCacheFile()) {
                        DraraTixLog.e("Error deleting file in internal storage");
                    }
                    return isossuccess;
                }
            });
    }


    /**
     * Writes the cache journal to internal storage. The file IO is submitted to the disk IO
     * executor. The thread's priority will be set to background to hinder it from processing
     * CPU-intensive tasks.
     *
     * @param saveOfferCache    write offer cache to disk
     * @param saveAssetCache    write asset cache to disk
     */
    protected final void saveCacheJournal(final boolean saveOfferCache,
                                           final boolean saveAssetCache) {
        assertRunningOnMainThread();
        // The whole save is skipped while any VAST XML download task is listed. Changes made in
        // the meantime are written only by a later call once no such task is listed.
        if(VastXMLDownloadTask.vastXMLDownloadTaskList.size() > 0){
            // Skip saving while VAST XML downloads are still in progress
            return;
        }
        // Must create and initiate serialization on UI thread because entire cache map is required
        // for serialization
        String offerCacheSerialized = null;
        // Serialization happens here on the main thread, because the maps may only be read there.
        // Only the finished strings go to the disk thread.
        if (saveOfferCache) {
            // transform entity map into json objects
            Map<String, OfferCacheEntity> offerCacheMap = getOfferCacheMap();
            JSONObject offerCacheJson = new JSONObject();
            Iterator<String> keyIt = offerCacheMap.keySet().iterator();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                try {
                    // An entity that fails to serialize is logged and left out, so the saved
                    // journal lacks that entry but the rest is written.
                    offerCacheJson.put(key, OfferCacheEntity.toJson(offerCacheMap.get(key)));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize " +
                            "OfferCacheEntity to String", e);
                }
            }
            // A false flag leaves the string null, and the disk task below skips that journal.
            offerCacheSerialized = offerCacheJson.toString();
        }

        String assetCacheSerialized = null;
        if (saveAssetCache) {
            // transform entity map into json objects
            Map<String, AssetCacheEntity> assetCacheMap = getAssetCacheMap();
            JSONObject assetCacheJson = new JSONObject();
            Iterator<String> keyIt = assetCacheMap.keySet().iterator();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                try {
                    assetCacheJson.put(key, AssetCacheEntity.toJson(assetCacheMap.get(key)));
                } catch (JSONException e) {
                    DraraTixLog.e("Exception attempting to serialize " +
                            "AssetCacheEntity to String", e);
                }
            }
            assetCacheSerialized = assetCacheJson.toString();
        }
        final String finalOfferCacheSerialized = offerCacheSerialized;
        final String finalAssetCacheSerialized = assetCacheSerialized;

        // The write is queued behind earlier disk tasks, so journals reach disk in the order they
        // were saved.
        journalWriteFuture = diskIoExecutor.submit(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // Set background priority so this process does not hinder UI or VideoPlayback
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                        Boolean saveJournalSuccess = true;

                        try {
                            // Writes the offer journal before the asset journal. An exception from
                            // the first write skips the second, and the failure is reported.
                            if (saveOfferCache) {
                                offerCacheSerializer.writeCacheJournalToInternalStorage(finalOfferCacheSerialized);
                            }
                            if (saveAssetCache) {
                                assetCacheSerializer.writeCacheJournalToInternalStorage(finalAssetCacheSerialized);
                            }
                            DraraTixLog.d("Cache Journal saved to file");
                        } catch (Exception e) {
                            saveJournalSuccess = false;
                            String errorMessage = "There was an error saving the cache journal";
                            DraraTixLog.e(errorMessage, e);
                            clientErrorController.sendClientError(HYPRErrorTypeVastCachingVastTagError, errorMessage, 4);
                        }
                        return saveJournalSuccess;
                    }
                });
    }

    /**
     * Pauses the disk IO executor and retrieves the asset file path if it exists, else null.
     * The result is posted to the callback on the main thread.
     *
     * @param assetKey the assetKey
     * @param callback what to call once we have retrieved the asset file path,
     *                 or null if no such asset.Has a void method named onResult.
     */
    @Override
    public void pauseAndRetrieveAssetFilePath(final String assetKey,
                                              final RetrieveAssetFileListener callback,
                                              final Context context) {
        assertRunningOnMainThread();
        // The lookup is queued on the disk thread, so any earlier journal writes or deletions
        // finish before the path is read.
        retrieveAssetFuture = diskIoExecutor.submit(
            new Callable<Boolean>() {
                @Override
                public Boolean call () {

                    String assetFilePath = null;
                    try {
                        // Pauses the disk executor from its own thread before the lookup. Disk
                        // tasks queued later are held back until resumeDiskIOExecutor is called.
                        pauseDiskIOExecutor();
                        // The path is looked up only for a key present in the disk cache.
                        // Otherwise the callback receives null.
                        if (DiskLruCacheHelper.containsKeyDiskCache(assetKey)) {
                            assetFilePath = DiskLruCacheHelper.getFilePathDiskCache(assetKey, context);
                        }
                    } finally {
                        // Post the result even if the lookup throws
                        final String resultAssetPath = assetFilePath;
                        // Send result to callback
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread. The callback must accept a null path.
                                callback.onResult(resultAssetPath);
                            }
                        });
                    }
                    return true;
                }
            });
    }

    @Override
    public void removeAssetFromDisk(final String assetKey) {
        // Only the file is deleted here. The caller decides whether the asset map entry stays and
        // whether a journal is saved.
        assertRunningOnMainThread();
        DraraTixLog.d("Removing asset from disk with key: " + assetKey);

        // Delete the file on the disk IO executor.
        removeAssetFuture = diskIoExecutor.submit(
            new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Boolean assetRemovedSuccessfully = true;
                    try {
                        // A deletion failure is logged and reported, and the future's result is
                        // false.
                        DiskLruCacheHelper.removeFromDiskCache(assetKey);
                    } catch (IOException e) {
                        assetRemovedSuccessfully = false;
                        String errorMessage = "There was an error removing the asset with assetKey: " + assetKey;
                        DraraTixLog.e(errorMessage, e);
                        clientErrorController.sendClientError(HYPRErrorTypeVastCachingVastTagError, errorMessage, 4);
                    }
                    return assetRemovedSuccessfully;
                }
            }
        );
    }

    @Override
    public void startAdToPreload(@NotNull String adToPreloadId, @NotNull String directive, @NotNull String vastTagUrl) {
        // Builds a directive from just an id, tag URL and directive name, then handles it like any
        // other preload directive.
        AdToPreload adToPreload = new AdToPreload(adToPreloadId, vastTagUrl, directive);
        handleOfferToPreloadDIrective(adToPreload);
    }

    @Override
    public Map<String, OfferCacheEntity> getOfferCacheMap () {
        // Returns the live map, not a copy. It may only be read or changed on the main thread, and
        // a journal load replaces it with a new map.
        return offerCache;
    }

    @Override
    public Map<String, AssetCacheEntity> getAssetCacheMap () {
        // Returns the live map, not a copy, under the same main-thread rule. A completed journal
        // load swaps it for a new object.
        return assetCache;
    }

    @Override
    public void pauseDiskIOExecutor() {
        // This method has no main-thread check, because pauseAndRetrieveAssetFilePath calls it
        // from the disk thread.
        diskIoExecutor.pause();
    }

    @Override
    public void resumeDiskIOExecutor() {
        // Lets the disk tasks held back by a pause run again, for example after a path lookup.
        diskIoExecutor.resume();
    }
}
