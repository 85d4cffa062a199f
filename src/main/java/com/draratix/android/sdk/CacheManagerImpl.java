/*
 * Keeps the in-memory offer and asset cache journals in step with a disk video cache, driven by
 * preload directives. Directives enter through handleOffersToPreloadDirective, which creates,
 * keeps, refreshes or drops offer entries. Each cached offer then goes through downloadVastXml,
 * which follows VAST wrappers and parses the tag, and then downloadVastVideo, which stores the
 * video under the md5 of its url and links the asset to every offer that uses it. Map and counter
 * state is touched only on the main thread, which each entry point asserts, while disk reads,
 * writes and deletions are submitted to diskIoExecutor and hand results back through mainHandler.
 * loadCacheJournalFromDisk must finish before directives are processed, and changes to either map
 * are followed by writeCacheJournals so the journals mirror memory.
 */
package com.draratix.android.sdk;

import android.content.Context;
import android.os.Handler;

import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.android.sdk.api.data.OfferToPreload;
import com.draratix.android.sdk.api.data.VastVideoTracking;
import com.draratix.android.sdk.utility.BaseThreadPoolExecutor;
import com.draratix.android.sdk.utility.CacheSerializer;
import com.draratix.android.sdk.utility.DraraTixErrorType;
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
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DraraTix cache manager responsible for managing the vast cache directory & cache journals
 */
public class CacheManagerImpl implements CacheManager {

    /**
     * Manages the cache directory using a journal strategy.  LinkedHashMap used due to ordered keySet retrieval.
     * Assets are keyed by the md5 conversion of the video url because there are invalid file name chars in some urls.
     */
    Map<String, OfferCacheEntity> offerCacheMap = new LinkedHashMap<>(0);
    /**
     * Asset entries keyed by md5 of the video url; each entry records the ids of the offers using
     * it, so several offers whose tags resolve to the same video share one entry and one file on
     * disk.
     */
    Map<String, AssetCacheEntity> assetCacheMap = new LinkedHashMap<>(0);

    /**
     * Static, so every instance shares it; both the VAST XML download tasks and the video download
     * tasks are executed on it.
     */
    private static final ExecutorService vastDownloadExecutor = BaseThreadPoolExecutor.newFixedThreadPool("draratix_vast_download_thread", 1);
    /**
     * Static and shared; journal load and write, asset removal, asset path lookup and cache
     * clearing are all submitted here, keeping disk work off the main thread. It can be paused
     * from inside one of its own tasks, see pauseAndRetrieveAssetFilePath.
     */
    private static final PausableExecutor diskIoExecutor = new PausableExecutor("draratix_disk_io_thread", 1);
    private final CacheSerializer<OfferCacheEntity> offerCacheSerializer;
    private final CacheSerializer<AssetCacheEntity> assetCacheSerializer;
    /**
     * Video tasks waiting their turn; a new video download starts directly only when this queue is
     * empty and no task is marked running, otherwise it waits here until
     * onVastVideoDownloadPostExecute pulls it.
     */
    private Queue<VastVideoDownloadTask> pendingVideoDownloads = new LinkedList<>();
    /**
     * Set when a video task is started directly and cleared in onVastVideoDownloadPostExecute or
     * clearCache; together with the queue it decides whether a new task runs now or waits.
     */
    private boolean vastVideoTaskRunning;

    // Our Futures, to keep track of executor responses / throw exceptions.
    Future<Boolean> journalWriteFuture, journalLoadFuture, assetPathFuture, assetRemovalFuture, diskCacheInitFuture, clearCacheFuture;
    /**
     * Disk-thread callables post results through this, because the maps and listeners may only be
     * touched on the main thread.
     */
    private final Handler mainHandler;
    // true while the cache journals are being loaded from disk
    boolean loadingCacheState;

    /**
     * Must be called on the main thread.
     */
    protected CacheManagerImpl(Handler mainHandler, CacheSerializer<OfferCacheEntity> offerCacheSerializer,
                               CacheSerializer<AssetCacheEntity> assetCacheSerializer) {
        Utils.assertRunningOnMainThread();

        this.mainHandler = mainHandler;
        this.offerCacheSerializer = offerCacheSerializer;
        this.assetCacheSerializer = assetCacheSerializer;
    }

    /**
     * Initializes the disk cache and loads the offer and asset cache journals on the diskIoExecutor thread,
     * then sets the loaded maps on the main thread and notifies the listener.
     */
    @Override
    public void loadCacheJournalFromDisk(final Context context, final CacheLoadListener cacheLoadListener) {
        Utils.assertRunningOnMainThread();
        // Makes handleOffersToPreloadDirective return early until the posted runnable below
        // installs the loaded maps; directive batches arriving meanwhile are dropped, not queued
        // or replayed.
        loadingCacheState = true;
        // An exception thrown inside this task is held by journalLoadFuture rather than reaching
        // the main thread, so the runnable below never posts in that case.
        journalLoadFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject offersObject = null;
                JSONObject assetsObject = null;

                // initialize the Disk Cache
                DiskLruCacheHelper.initDiskCache(context);

                try {
                    // Read failures are only logged here; a null result is replaced by an empty
                    // journal below and reported as a client error.
                    offersObject = offerCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                } catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, OfferCacheEntity>.", e);
                }

                try {
                    assetsObject = assetCacheSerializer.loadCacheJournalFromDisk(context);
                } catch (IOException e) {
                    DraraTixLog.e("IOException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                } catch (JSONException e) {
                    DraraTixLog.e("JSONException error in loading LinkedHashMap<String, AssetCacheEntity>.", e);
                }

                if (offersObject == null) {
                    // didn't load data properly, so fall back to an empty journal
                    final String errorMessage = "Error loading offer cache state from disk.";
                    DraraTixLog.e(errorMessage);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, errorMessage, 2);
                    offersObject = new JSONObject();
                }
                if (assetsObject == null) {
                    // didn't load data properly, so fall back to an empty journal
                    final String errorMessage = "Error loading asset cache state from disk.";
                    DraraTixLog.e(errorMessage);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeFailureToLoad, errorMessage, 2);
                    assetsObject = new JSONObject();
                }

                // Both start empty, so a JSONException from either populate call leaves an empty
                // map, which the consistency check below treats as a failed load.
                Map localMap = new LinkedHashMap<>(0);
                Map assetsMap = new LinkedHashMap<>(0);
                try {
                    localMap = offerCacheSerializer.populateOfferCacheJournal(offersObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    assetsMap = assetCacheSerializer.populateAssetCacheJournal(assetsObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // if either map is empty while the disk cache still holds data, the state is inconsistent, so clear the disk cache
                if ((localMap.size() == 0 || assetsMap.size() == 0) && DiskLruCacheHelper.getSize() > 0) {
                    // evict the cache, reset the disk cache
                    DraraTixLog.e("Error loading cache state from disk. Clearing cache.");
                    // Example: the offer journal yields 3 entries but the asset journal failed to
                    // load; assetsMap is empty while the disk cache still holds files, so every
                    // file is deleted, the disk cache is set up again and both maps are reset,
                    // giving a cold cache instead of offers that point at unknown files. With both
                    // maps empty and an empty disk nothing is cleared.
                    DiskLruCacheHelper.clearAllCache();
                    DiskLruCacheHelper.initDiskCache(context);
                    // reset the maps after clearing the cache on a failure
                    localMap = new LinkedHashMap<>(0);
                    assetsMap = new LinkedHashMap<>(0);
                }

                // cacheMap holds the offer entries and offersMap the asset entries; the runnable
                // assigns them to offerCacheMap and assetCacheMap respectively.
                final Map cacheMap = localMap;
                final Map offersMap = assetsMap;
                // must set values on the main thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.assertRunningOnMainThread();
                        // lastly we set the maps that were loaded from disk
                        offerCacheMap = cacheMap;
                        assetCacheMap = offersMap;
                        // Cleared only here, after both maps are in place, so directives see
                        // either the loading flag or the complete loaded maps, never a
                        // half-installed state.
                        loadingCacheState = false;
                        // The listener is optional; a null listener just skips the notification.
                        if (cacheLoadListener != null) {
                            cacheLoadListener.onCacheJournalLoaded();
                        }
                    }
                });
                // Returns true once the runnable is posted, whatever the load found, since IO and
                // JSON failures are absorbed above.
                return true;
            }
        });
    }

    /**
     * This processes the data in the OffersToPreload list & manages the cache journal.  It must
     * run in the main thread.
     *
     * @param offersToPreloadList - list of offers to process
     */
    @Override
    public void handleOffersToPreloadDirective(List<OfferToPreload> offersToPreloadList) {
        /*
         * Directives:
         *     cache = create a new cache entry and download the vast tag
         *     retain = keep an existing cache entry; download what is missing or treat it like a cache call if there is none
         *     refresh = always download the vast tag again
         *     remove = always remove from cache
         */
        Utils.assertRunningOnMainThread();
        // The whole batch is discarded while journals load; nothing replays it afterwards.
        if (loadingCacheState) {
            DraraTixLog.i("Loading Cache State: " + loadingCacheState);
            return;
        }
        // If the disk cache is not set up, an init is submitted to diskIoExecutor and this whole
        // batch is dropped; a later batch after the init completes is processed normally.
        if (!DiskLruCacheHelper.isInitialized()) {
            // put on the diskIoExecutor as well!
            diskCacheInitFuture = diskIoExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Context context = DraraTixHelper.getContext();
                    return DiskLruCacheHelper.initDiskCache(context);
                }
            });
            // Reads the state right after submitting the init, before that task has necessarily
            // run.
            final String errorMessage = "DiskLruCache Init State: " + DiskLruCacheHelper.isInitialized();
            DraraTixLog.e(errorMessage);
            DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingAssetError, errorMessage, 3);
            return;
        }
        // Entries are handled in list order, so when an id repeats, the later directive acts on
        // whatever the earlier one left. Directive names match case-insensitively; any other value
        // is skipped without logging.
        for (OfferToPreload offerToPreload : offersToPreloadList) {
            final String directive = offerToPreload.directive;
            if (directive != null) {
                if ("cache".equalsIgnoreCase(directive)) {
                    cacheOffer(offerToPreload);
                } else if ("retain".equalsIgnoreCase(directive)) {
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("RETAIN DIRECTIVE");
                    // we don't do anything on the original asset if it is parsed & OK, otherwise we treat it like a cache call to create it
                    final OfferCacheEntity offerCacheEntity = offerCacheMap.get(offerToPreload.id);
                    // Retain only repairs an existing entry: an unparsed tag is downloaded again;
                    // a parsed tag whose asset entry is gone is downloaded again to rebuild the
                    // asset; an asset present but incomplete has only its video retried; a
                    // complete asset gets nothing beyond the three copied settings.
                    if (offerCacheEntity != null) {
                        copyOfferSettings(offerToPreload, offerCacheEntity);
                        if (!offerCacheEntity.parsed) {
                            downloadVastXml(offerToPreload.id);
                        } else {
                            final AssetCacheEntity assetCacheEntity = assetCacheMap.get(offerCacheEntity.assetKey);
                            if (assetCacheEntity == null) {
                                downloadVastXml(offerToPreload.id);
                            } else {
                                if (!assetCacheEntity.cacheComplete) {
                                    // the data is incomplete so we don't call the xml download, rather the vast video download just in case this is an issue with the actual asset retrieval
                                    downloadVastVideo(offerCacheEntity.assetKey, assetCacheEntity.assetUrl, offerToPreload.id);
                                }
                            }
                        }
                    } else {
                        // With no entry for this id, removeOffer finds nothing to remove, so
                        // retain behaves like a cache directive and cacheOffer creates the entry.
                        removeOffer(offerToPreload.id);
                        cacheOffer(offerToPreload);
                    }
                } else if ("refresh".equalsIgnoreCase(directive)) {
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("REFRESH DIRECTIVE");
                    // if there is data, copy the settings
                    final OfferCacheEntity offerCacheEntity = offerCacheMap.get(offerToPreload.id);
                    // Refresh keeps the existing entry, its counters and its current url; after
                    // wrapper following that url is the last wrapped tag rather than the original
                    // vastTagUrl. With no entry, downloadVastXml finds none and removes the id, so
                    // nothing is downloaded.
                    if (offerCacheEntity != null) {
                        copyOfferSettings(offerToPreload, offerCacheEntity);
                    }
                    // now immediately update the asset
                    downloadVastXml(offerToPreload.id);
                } else if ("remove".equalsIgnoreCase(directive)) {
                    // Drops the offer, unlinks it from assets, deletes assets left without offers
                    // and writes both journals; an unknown id changes nothing.
                    removeOffer(offerToPreload.id);
                }
            } else {
                DraraTixLog.e("Directive is null for offer: " + offerToPreload.id);
            }
        }
    }

    /**
     * Private helper for caching an offer to preload.
     *
     * @param offerToPreload
     */
    private void cacheOffer(OfferToPreload offerToPreload) {
        Utils.assertRunningOnMainThread();

        // this is the cache action and must reset the offer cache map entry
        DraraTixLog.d("CACHE DIRECTIVE");
        Utils.assertRunningOnMainThread();
        // A new entity replaces any existing one for this id, which resets parse state, failure
        // counters, tracking and visited wrapper URIs; asset entries already listing this id keep
        // it.
        OfferCacheEntity offerCacheEntity = new OfferCacheEntity();
        offerCacheEntity.url = offerToPreload.vastTagUrl;
        copyOfferSettings(offerToPreload, offerCacheEntity);
        // put in the map and preload vast tag.
        getOfferCacheMap().put(offerToPreload.id, offerCacheEntity);
        downloadVastXml(offerToPreload.id);
    }

    /**
     * Private helper for removing an offer.
     *
     * @param offerId
     */
    private void removeOffer(String offerId) {
        Utils.assertRunningOnMainThread();

        DraraTixLog.d("REMOVE DIRECTIVE");
        // Journals are rewritten only when an entry was actually removed.
        if (offerCacheMap.get(offerId) != null) {
            offerCacheMap.remove(offerId);

            // remove the offer from its assets, then write the updated journals
            removeOfferFromAssets(offerId, null);
            // Both journals change: the offer entry is gone and asset entries may have lost this
            // id or been dropped entirely.
            writeCacheJournals(true, true);
        }
    }

    /**
     * Private helper for copying the config data to an OfferCacheEntity
     *
     * @param offerToPreload
     * @param offerCacheEntity
     */
    private static void copyOfferSettings(OfferToPreload offerToPreload, OfferCacheEntity offerCacheEntity) {
        // Only these three flags are copied; the tag url is set solely in cacheOffer (and by
        // wrapper following), so retain and refresh never replace the url of an existing entry.
        offerCacheEntity.reportCachedAssets = offerToPreload.reportCachedAssets;
        offerCacheEntity.relayForOffersAvailable = offerToPreload.relayForOffersAvailable;
        offerCacheEntity.relayForCatalogFrame = offerToPreload.relayForCatalogFrame;
    }

    /**
     * Private helper for removing an offer id from all associated assets
     *
     * @param offerId
     * @param key
     */
    protected final void removeOfferFromAssets(String offerId, String key) {
        Utils.assertRunningOnMainThread();

        // Removing through the iterator instead of the map avoids a
        // ConcurrentModificationException while walking the values.
        Iterator<AssetCacheEntity> iterator = assetCacheMap.values().iterator();
        // The key argument is used only when the asset map is empty, to delete that one file
        // directly; with a non-empty map it is ignored and files are found from each asset's url
        // instead.
        if (assetCacheMap.size() > 0) {
            while (iterator.hasNext()) {
                final AssetCacheEntity assetCacheEntity = iterator.next();
                if (assetCacheEntity != null) {
                    // we need to iterate over the assets ids associated with this ad
                    for (Iterator<String> idIterator = assetCacheEntity.offersToPreloadIdSet.iterator(); idIterator.hasNext(); ) {
                        // if the ids match, we remove it
                        String id = idIterator.next();
                        // Stops at the first match of this id within an asset's id collection.
                        if (id.equals(offerId)) {
                            idIterator.remove();
                            break;
                        }
                    }
                    // if our assets offers Set is empty, we can remove the associated data on disk as it is no longer associated with any ad.
                    if (assetCacheEntity.offersToPreloadIdSet.size() == 0) {
                        // Any asset whose id set is empty is dropped here, including one that held
                        // no ids before this call. The disk key is recomputed as md5 of assetUrl,
                        // which matches the key downloadVastXml stored it under.
                        iterator.remove();
                        removeAssetFromDisk(Utils.convertToMD5(assetCacheEntity.assetUrl));
                    }
                }
            }
        } else if (key != null) {
            removeAssetFromDisk(key);
        }
    }

    /**
     * Public helper to retrieve an AssetCacheEntity from an offerId
     *
     * @param offerId
     */
    public AssetCacheEntity getAssetCacheEntityFromOfferId(String offerId) {
        Utils.assertRunningOnMainThread();

        AssetCacheEntity retval = null;
        // Scans assets in insertion order and returns the first whose id set holds offerId, or
        // null; the labelled break leaves both loops at once. An offer whose tag moved to a new
        // video is still listed on its older asset, so the older asset is returned.
        Iterator<AssetCacheEntity> iterator = assetCacheMap.values().iterator();
        iteratorLoop:
        while (iterator.hasNext()) {
            final AssetCacheEntity assetCacheEntity = iterator.next();
            // we need to iterate over the assets ids associated with this ad
            for (Iterator<String> idIterator = assetCacheEntity.offersToPreloadIdSet.iterator(); idIterator.hasNext(); ) {
                // if the ids match, we return the AssetCacheEntity
                String id = idIterator.next();
                if (id.equals(offerId)) {
                    retval = assetCacheEntity;
                    break iteratorLoop;
                }
            }
        }
        return retval;
    }

    /**
     * Method which downloads a VAST xml document from the OfferCacheEntity's url and populates its information using the listener.
     *
     * @param offerId - ALWAYS Offer id, not md5
     */
    protected final void downloadVastXml(final String offerId) {
        Utils.assertRunningOnMainThread();

        // we get the tag url here
        final OfferCacheEntity offerCacheEntity = offerCacheMap.get(offerId);

        // A missing entry or url removes the offer and stops; wrapper following and download
        // retries re-enter here too, so they end the same way.
        if (offerCacheEntity == null || offerCacheEntity.url == null) {
            removeOffer(offerId);
            DraraTixLog.e("OfferCacheEntity or offer url is null for key: " + offerId);
            return;
        }

        // The callbacks capture this offerCacheEntity object, not the map slot, so if cacheOffer
        // replaces the entry while a download runs, they update the replaced object. This method
        // returns at once; results arrive only through these callbacks.
        VastXMLDownloadTask.VastXmlDownloadListener vastXmlDownloadListener = new VastXMLDownloadTask.VastXmlDownloadListener() {
            // PUBLIC METHODS FOR CALLBACKS
            @Override
            public void onVastXmlParseFailure(String url, String error, int length) {
                Utils.assertRunningOnMainThread();
                // A parse failure is counted but never retried here; the entity stays unparsed, so
                // a later retain directive starts a new download.
                offerCacheEntity.tagParseFailures += 1;
                // A length of 0 is reported as a no-data failure, any other length as a tag parse
                // error, each with its own severity.
                if (length == 0) {
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeParsingStatusFailedWithNoData, error, 2);
                } else {
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, error, 4);
                }
                // Only the offer journal changes on a parse failure.
                writeCacheJournals(true, false);
            }

            @Override
            public void onVastXmlDownloadComplete(VastXMLContent content) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast xml download complete for url: " + offerCacheEntity.url);
                // note the original key is in the content.key
                final String url = content.getVideoURL();
                // md5Url here and assetKey below are both md5 of the same video url, so they are
                // equal; the asset map and the disk cache share this key.
                final String md5Url = Utils.convertToMD5(url);

                // update the data & value of the tracking
                Utils.assertRunningOnMainThread();
                final VastVideoTracking vastVideoTracking = VastVideoTracking.getVastVideoTracking(content.getTrackingPixels());
                final String currentDate = Utils.getCurrentDateAsString();
                final String assetKey = Utils.convertToMD5(content.getVideoURL());
                if (offerCacheEntity != null) {
                    offerCacheEntity.lastParseDate = currentDate;
                    offerCacheEntity.vastVideoTracking = vastVideoTracking;
                    offerCacheEntity.assetKey = assetKey;
                    // assetKeys accumulates every key this offer has pointed at, while assetKey
                    // holds only the latest.
                    offerCacheEntity.assetKeys.add(assetKey);
                    // A successful parse resets both failure counters, so the retry limits start
                    // again from zero.
                    offerCacheEntity.tagDownloadFailures = 0;
                    offerCacheEntity.tagParseFailures = 0;
                    offerCacheEntity.parsed = true;
                    offerCacheEntity.skipOffset = content.getSkipOffset();
                    offerCacheEntity.videoDuration = content.getVideoDuration();
                    offerCacheEntity.clickThroughUrl = content.getClickThrough();
                    offerCacheEntity.vastXmlTag = content.xmlString;
                    // An existing asset with the same key is reused, so two offers resolving to
                    // the same video share one entity and one downloaded file.
                    AssetCacheEntity assetCacheEntity = assetCacheMap.get(assetKey);
                    if (assetCacheEntity == null) {
                        assetCacheEntity = new AssetCacheEntity();
                        assetCacheEntity.assetUrl = content.getVideoURL();
                        assetCacheMap.put(assetKey, assetCacheEntity);
                    }
                    assetCacheEntity.offersToPreloadIdSet.add(content.key);
                } else {
                    String error = "Cannot find vastCacheEntity inside the hashmap, something is wrong! PreloadOffer id: " + content.key;
                    DraraTixLog.e(error);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeUnspecified, error, 4);
                }
                // write the cache journals now
                writeCacheJournals(true, true);
                // Journals are written before the video download starts, so the new asset link is
                // saved even if the video never arrives, unless the write is skipped because an
                // XML task is still running.
                downloadVastVideo(md5Url, content.getVideoURL(), offerId);
            }

            @Override
            public void onVastXmlWrapper(VastXMLContent content) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast wrapper for url: " + offerCacheEntity.url);
                // Loop example, starting with no recorded URIs: tag A wraps B, so B is recorded
                // and fetched; B wraps A, so A is recorded and fetched; A wraps B again, B is
                // already recorded, following stops and the entity stays unparsed.
                if (offerCacheEntity.vastTagURIs.contains(content.getVastTagURI())) {
                    // stop following wrappers that point back to an already visited tag
                    DraraTixLog.e("Detecting infinite Vast wrapper loop.");
                    String error = "Detecting infinite Vast wrapper loop.";
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastParsingVastTagError, error, 4);
                } else {
                    // merge the wrapper's tracking and follow the wrapped tag
                    offerCacheEntity.vastVideoTracking = VastVideoTracking.getVastVideoTracking(offerCacheEntity.vastVideoTracking,
                            content.getTrackingPixels());
                    // Each hop replaces url, so later retries and refreshes start from the wrapped
                    // tag rather than the original.
                    offerCacheEntity.url = content.getVastTagURI();
                    offerCacheEntity.vastTagURIs.add(content.getVastTagURI());
                    downloadVastXml(offerId);
                }
            }

            @Override
            public void onVastXmlDownloadFailure(String failureMessage) {
                Utils.assertRunningOnMainThread();
                DraraTixLog.d("Vast xml download failure for url: " + offerCacheEntity.url);
                // Example: with the counter at 0, failures raise it to 1 and then 2, each followed
                // by an immediate retry; the third failure makes it 3, above 2, so retrying stops
                // and the offer journal is saved. The counter persists on the entity and only a
                // successful parse resets it.
                offerCacheEntity.tagDownloadFailures += 1;
                if (offerCacheEntity.tagDownloadFailures > 2) {
                    writeCacheJournals(true, false);
                } else {
                    downloadVastXml(offerId);
                }
            }
        };
        final VastXMLDownloadTask downloadTask = new VastXMLDownloadTask(vastXmlDownloadListener, offerId);
        // The offer id goes to the task as its key, and the entity's current url, which may be a
        // wrapped tag, is the download argument.
        downloadTask.executeOnExecutor(vastDownloadExecutor, offerCacheEntity.url);
    }

    /**
     * Method which downloads the VAST video from a Vast url.
     *
     * @param md5Url  - The md5(url) to reference by
     * @param url     - The url
     * @param offerId - the String offer id
     */
    protected final void downloadVastVideo(final String md5Url, final String url, final String offerId) {
        Utils.assertRunningOnMainThread();

        final AssetCacheEntity assetCacheEntity = assetCacheMap.get(md5Url);
        // No asset entry for this key means downloadVastXml never linked one or it has since been
        // removed, so nothing is downloaded.
        if (assetCacheEntity == null) {
            return;
        }

        // A complete asset is never downloaded again; only the idle-refresh check runs for it.
        if (!assetCacheEntity.cacheComplete) {
            final VastVideoDownloadTask.VastVideoDownloadTaskListener vastVideoDownloadTaskListener = new VastVideoDownloadTask.VastVideoDownloadTaskListener() {

                // Re-resolves the asset on every callback, because directives may have removed the
                // offer or its asset while the download ran; then the offer is unlinked from
                // assets (deleting the file by md5 only if the asset map is empty) and null is
                // returned so the callback does nothing.
                private AssetCacheEntity getAssetCacheEntity(String md5) {
                    Utils.assertRunningOnMainThread();
                    AssetCacheEntity assetCacheEntity = null;
                    if (!offerCacheMap.containsKey(offerId)) {
                        // if another preceding directive removed the cache during AsyncTask pause, we should remove the offer's md5
                        removeOfferFromAssets(offerId, md5);
                    } else {
                        // the offer is still cached, look up its asset
                        assetCacheEntity = assetCacheMap.get(md5);
                        if (assetCacheEntity == null) {
                            // if another preceding directive removed the cache during AsyncTask pause, we should remove the offer's md5
                            removeOfferFromAssets(offerId, md5);
                        }
                    }
                    return assetCacheEntity;
                }

                @Override
                public void onVastVideoDownloadSuccess(String key, long bytes, boolean videoIsPlayable) {
                    Utils.assertRunningOnMainThread();
                    final AssetCacheEntity assetCacheEntity = getAssetCacheEntity(key);
                    if (assetCacheEntity != null) {
                        // An unplayable file is deleted and counted as a failure but not retried
                        // here; cacheComplete stays false, so a later retain tries the video
                        // again.
                        if (!videoIsPlayable) {
                            DraraTixLog.d("Video is not playable for url: " + assetCacheEntity.assetUrl);
                            // remove from disk, update the cache entity counters
                            removeAssetFromDisk(key);
                            assetCacheEntity.assetCachingFailures++;
                        } else {
                            // update the counters
                            DraraTixLog.d("Video successfully cached for url: " + assetCacheEntity.assetUrl);
                            assetCacheEntity.offersToPreloadIdSet.add(offerId);
                            assetCacheEntity.length = bytes;
                            assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                            assetCacheEntity.assetCachingFailures = 0;
                            assetCacheEntity.cacheComplete = true;
                            CacheManagerImpl.requestRefreshIfIdle();
                        }
                        // write the journals at the end of the video download.
                        writeCacheJournals(false, true);
                    }
                }

                @Override
                public void onVastVideoDownloadFailure(String key, boolean removeAsset, boolean doNotRetry) {
                    Utils.assertRunningOnMainThread();
                    final AssetCacheEntity assetCacheEntity = getAssetCacheEntity(key);
                    if (assetCacheEntity != null) {
                        DraraTixLog.w("Error caching video for url: " + assetCacheEntity.assetUrl);

                        // update the counters & retry logic
                        assetCacheEntity.assetCachingFailures++;
                        // Example: with assetCachingFailures at 0 and neither flag set, failures
                        // bring it to 1 and 2 with a retry each; the third brings it to 3, past 2,
                        // and only the journal is written. removeAsset deletes the file and never
                        // retries; doNotRetry stops at the first failure.
                        if (removeAsset) {
                            removeAssetFromDisk(key);
                            writeCacheJournals(false, true);
                        } else if (!doNotRetry && assetCacheEntity.assetCachingFailures <= 2) {
                            // The retry goes through downloadVastVideo, so it is started or queued
                            // under the same rules as a new download.
                            downloadVastVideo(key, url, offerId);
                        } else {
                            writeCacheJournals(false, true);
                        }
                    }
                }

                @Override
                public void onVastVideoDownloadAlreadyCached(String key, long bytes) {
                    Utils.assertRunningOnMainThread();
                    final AssetCacheEntity assetCacheEntity = getAssetCacheEntity(key);
                    if (assetCacheEntity != null) {
                        DraraTixLog.d("Video already cached for url: " + assetCacheEntity.assetUrl);

                        // update the counters
                        if (!assetCacheEntity.cacheComplete) {
                            assetCacheEntity.length = bytes;
                            assetCacheEntity.lastCacheDate = Utils.getCurrentDateAsString();
                            assetCacheEntity.assetCachingFailures = 0;
                            assetCacheEntity.cacheComplete = true;
                        }
                        // Links this offer to the asset even when the file came from another
                        // offer's download.
                        assetCacheEntity.offersToPreloadIdSet.add(offerId);
                        CacheManagerImpl.requestRefreshIfIdle();
                        writeCacheJournals(false, true);
                    }
                }

                // This is a callback from the VastVideoDownloadTaskListener
                @Override
                public void onVastVideoDownloadPostExecute() {
                    Utils.assertRunningOnMainThread();
                    DraraTixLog.d("onVastVideoDownloadPostExecute");
                    // start the next pending download whose asset still needs caching
                    boolean keepLooking = true;
                    while (keepLooking) {
                        if (pendingVideoDownloads.size() > 0) {
                            final VastVideoDownloadTask vastVideoDownloadTask = pendingVideoDownloads.remove();
                            final AssetCacheEntity assetCacheEntity = assetCacheMap.get(vastVideoDownloadTask.key);
                            if (assetCacheEntity != null && !assetCacheEntity.cacheComplete) {
                                keepLooking = false;
                                vastVideoDownloadTask.executeOnExecutor(vastDownloadExecutor);
                            }
                        } else {
                            keepLooking = false;
                        }
                    }
                    if (pendingVideoDownloads.size() == 0) {
                        vastVideoTaskRunning = false;
                    }
                }
            };
            // The task is built even when it will only wait in the queue; the listener keeps this
            // call's url and offerId for its callbacks and retries.
            final VastVideoDownloadTask vastVideoDownloadTask = new VastVideoDownloadTask(DraraTixHelper.getContext(), vastVideoDownloadTaskListener, md5Url, url);
            // Example: on an idle cache the first video starts at once and sets the flag; a second
            // request while it runs is queued and started from onVastVideoDownloadPostExecute
            // after the first finishes.
            if (pendingVideoDownloads.size() == 0 && !vastVideoTaskRunning) {
                vastVideoTaskRunning = true;
                vastVideoDownloadTask.executeOnExecutor(vastDownloadExecutor);
            } else {
                pendingVideoDownloads.add(vastVideoDownloadTask);
            }
        } else {
            requestRefreshIfIdle();
        }
    }

    /**
     * If all download tasks have finished and there is no valid inventory, do a post cache refresh
     * when canShowAd has been initiated, otherwise reset the cache timeout.
     */
    private static void requestRefreshIfIdle() {
        // Static and reads the static task lists of both download classes, so any outstanding XML
        // or video task defers the refresh; it is called after a video is cached, found already
        // cached, or found complete in downloadVastVideo.
        Utils.assertRunningOnMainThread();
        // we have no offer or the inventory time is no longer valid, so we refresh once everything is cached
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() == 0
                && VastVideoDownloadTask.vastVideoDownloadTaskList.size() == 0
                && (!DependencyHolder.getInstance().draraTixController.isOfferAvailable()
                || !DependencyHolder.getInstance().draraTixController.cacheInventoryTimeValid())) {

            if (DependencyHolder.getInstance().draraTixController.isCanShowAdInitiated()) {
                DependencyHolder.getInstance().draraTixController.requestOffers("postCacheRefresh");
            } else {
                // on an asset cache, we reset the cache timeout instead of refreshing
                DraraTixLog.v("Clearing inventory cache on assets precached, skipping postCacheRefresh.");
                DependencyHolder.getInstance().draraTixController.resetCacheTimeout();
            }
        }
    }

    @Override
    public void setAssetIncomplete(String md5Url) {
        Utils.assertRunningOnMainThread();
        // Marks the asset incomplete without deleting its file, so a later retain of an offer on
        // this asset starts the video download again; an unknown key changes nothing and writes
        // nothing.
        if (assetCacheMap != null) {
            final AssetCacheEntity assetCacheEntity = assetCacheMap.get(md5Url);
            if (assetCacheEntity != null) {
                assetCacheEntity.cacheComplete = false;
                writeCacheJournals(false, true);
            }
        }
    }

    /**
     * Public method to clear the cache (also performs disk reset off of the main thread)
     */
    @Override
    public void clearCache(final Context context) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("clearCache");
        Utils.assertRunningOnMainThread();
        // Tasks are cancelled and the queue and running flag reset before the maps are cleared, so
        // the next video request after a clear starts directly.
        VastXMLDownloadTask.cancelAllTasks();
        VastVideoDownloadTask.cancelAllTasks();
        pendingVideoDownloads.clear();
        vastVideoTaskRunning = false;
        offerCacheMap.clear();
        assetCacheMap.clear();
        // must write the emptied maps to the journal files
        writeCacheJournals(true, true);

        // Submitted after the journal write; failures to delete the journal files are only logged,
        // and the task's result is whether the disk cache set up again.
        clearCacheFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                DiskLruCacheHelper.clearAllCache();
                Boolean diskState = DiskLruCacheHelper.initDiskCache(context);
                if (!offerCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }
                if (!assetCacheSerializer.deleteCacheFile()) {
                    DraraTixLog.e("Error deleting file in internal storage");
                }
                return diskState;
            }
        });
    }

    /**
     * Serializes the offer and/or asset cache maps to json strings on the main thread and writes them
     * to internal storage on the diskIoExecutor thread.  Note: this does not clear the maps, just writes the data.
     */
    protected final void writeCacheJournals(final boolean updateOffersCache, final boolean updateAssetsCache) {
        // While any VAST XML task is running the whole write is skipped, not deferred; each write
        // is a full snapshot of the selected maps, so the next write that runs saves all changes
        // made in between.
        Utils.assertRunningOnMainThread();
        // only write while no VastXMLDownloadTask is running, otherwise we could block parsing due to serialization
        if (VastXMLDownloadTask.vastXMLDownloadTaskList.size() <= 0) {
            // create copies on the main thread to prevent concurrent modifications
            final String[] jsonStringOffersArray = {null};
            if (updateOffersCache) {
                final Map<String, OfferCacheEntity> offerCacheMap = getOfferCacheMap();
                final JSONObject offerObject = new JSONObject();
                for (String key : offerCacheMap.keySet()) {
                    try {
                        // An entity that fails to serialise is left out while the rest are
                        // written, so its entry is missing from the saved journal.
                        offerObject.put(key, OfferCacheEntity.toJson(offerCacheMap.get(key)));
                    } catch (JSONException e) {
                        DraraTixLog.e("Exception attempting to serialize OfferCacheEntity to String", e);
                    }
                }
                jsonStringOffersArray[0] = offerObject.toString();
            }

            final String[] jsonStringAssetsArray = {null};
            if (updateAssetsCache) {
                final Map<String, AssetCacheEntity> assetCacheMap = getAssetCacheMap();
                final JSONObject assetObject = new JSONObject();
                for (String key : assetCacheMap.keySet()) {
                    try {
                        assetObject.put(key, AssetCacheEntity.toJson(assetCacheMap.get(key)));
                    } catch (JSONException e) {
                        DraraTixLog.e("Exception attempting to serialize AssetCacheEntity to String", e);
                    }
                }
                jsonStringAssetsArray[0] = assetObject.toString();
            }
            // Only the prebuilt strings cross to the disk thread, so the maps are never read off
            // the main thread; a false flag leaves that journal file untouched.
            journalWriteFuture = diskIoExecutor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Lowers the priority of the disk thread itself, so the setting remains for
                    // later tasks run on that thread.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    boolean retval;
                    try {
                        // save the cache metadata out to the local json
                        if (updateOffersCache) {
                            offerCacheSerializer.writeCacheJournalToInternalStorage(jsonStringOffersArray[0]);
                        }
                        if (updateAssetsCache) {
                            assetCacheSerializer.writeCacheJournalToInternalStorage(jsonStringAssetsArray[0]);
                        }
                        DraraTixLog.d("Cache Journal saved to file");
                        retval = true;

                    } catch (Exception e) {
                        // Any exception, not only I/O, yields false and a client error; a failure
                        // while writing the offers journal also skips the assets write.
                        DraraTixLog.e("There was an error saving the cache journal", e);
                        DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, "There was an error saving the cache journal", 4);
                        retval = false;
                    }
                    return retval;
                }
            });
        }
    }

    /**
     * This method retrieves the file path of a cached asset and posts it to the listener on the main thread.
     * The key is the md5 of the asset url.
     */
    @Override
    public void pauseAndRetrieveAssetFilePath(final String key, final RetrieveAssetFileListener retrieveAssetFileListener, final Context context) {
        Utils.assertRunningOnMainThread();
        assetPathFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Stays null when the key is not in the disk cache or the lookup throws, so the
                // listener then receives null.
                String filePath = null;
                try {
                    // we pause the DiskIO executor at this point to prevent interference with subsequent calls while getting the filePath
                    pauseDiskIOExecutor();
                    if (DiskLruCacheHelper.containsKeyDiskCache(key)) {
                        filePath = DiskLruCacheHelper.getFilePathDiskCache(key, context);
                    }
                } finally {
                    // this will only post to the main thread!
                    final String result = filePath;
                    // Posted from finally, so the listener is answered even when the lookup
                    // throws; the exception still reaches assetPathFuture.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            retrieveAssetFileListener.onResult(result);
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Removes the asset with the given key from the disk cache on the diskIoExecutor thread
     */
    @Override
    public void removeAssetFromDisk(final String key) {
        Utils.assertRunningOnMainThread();
        DraraTixLog.d("Removing asset from disk with key: " + key);
        // Returns at once; only the file is deleted, and asset map entries are left for the caller
        // to update. An IOException is reported as a client error and the future holds false.
        assetRemovalFuture = diskIoExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean retval;
                try {
                    DiskLruCacheHelper.removeFromDiskCache(key);
                    retval = true;
                } catch (IOException e) {
                    String errorMessage = "There was an error removing the asset with assetKey: " + key;
                    DraraTixLog.e(errorMessage, e);
                    DependencyHolder.getInstance().clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeVastCachingVastTagError, errorMessage, 4);
                    retval = false;
                }
                return retval;
            }
        });
    }

    /**
     * A map of the preloaded offers.
     */
    @Override
    public Map<String, OfferCacheEntity> getOfferCacheMap() {
        // Returns the live map, not a copy; changes made through it belong on the main thread and
        // are saved only when writeCacheJournals next runs.
        return offerCacheMap;
    }

    @Override
    public Map<String, AssetCacheEntity> getAssetCacheMap() {
        // Returns the live asset map, under the same rules as getOfferCacheMap.
        return assetCacheMap;
    }

    @Override
    public void pauseDiskIOExecutor() {
        // Called from inside a disk task by pauseAndRetrieveAssetFilePath as well as through the
        // CacheManager interface.
        diskIoExecutor.pause();
    }

    @Override
    public void resumeDiskIOExecutor() {
        // Counterpart to pauseDiskIOExecutor; nothing in this class calls it.
        diskIoExecutor.resume();
    }
}
