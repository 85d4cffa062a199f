/*
 * Holds one process-wide set of shared offer-display objects, reached through the static instance
 * returned by getInstance. Most getters build their object on the first request. They keep
 * returning that same object until a setter replaces it or resetInstanceFields clears it, so every
 * caller in between shares it. The closable nav-bar view, cache manager and API helper are
 * package-visible fields written directly by other classes.
 */
package com.draratix.android.sdk.activity;

import android.content.Context;

import com.draratix.android.sdk.ApiHelper;
import com.draratix.android.sdk.CacheManager;
import com.draratix.android.sdk.DraraTixOfferHolder;
import com.draratix.android.sdk.MraidPreloadManager;
import com.draratix.android.sdk.graphics.DraraTixWebViewWithClosableNavBar;
import com.draratix.android.sdk.utility.MraidJSInterface;
import com.draratix.android.sdk.utility.OfferJSInterface;

/**
 * Class responsible for storing general dependencies used throughout the platform.
 */

public class DependencyHolder {

    // fields
    /**
     * Dependencies that are shared between the different controllers.
     */
    // start common dependencies
    private DraraTixOfferHolder draraTixOfferHolder;
    private DraraTixWebView webView;
    private MraidJSInterface mraidJSInterface;
    private MraidPreloadManager mraidPreloadManager;
    private OfferJSInterface offerJSInterface;
    private DraraTixWebViewClient webViewClient;
    private OfferViewerHandler handler;
    // end common dependencies

    /**
     * These fields are set from outside of this class.
     */
    DraraTixWebViewWithClosableNavBar webViewWithClosableNavBar;
    CacheManager cacheManager;
    ApiHelper apiHelper;

    /**
     * Created when the class loads, so getInstance never returns null and the same holder serves
     * every caller for the life of the process.
     */
    private static DependencyHolder instance = new DependencyHolder();

    /**
     * A way to access the class.
     * @return single instance of this class
     */
    public static DependencyHolder getInstance() {
        return instance;
    }

    // getters and setters:

    public DraraTixOfferHolder getDraraTixOfferHolder() {
        return draraTixOfferHolder;
    }

    public void setDraraTixOfferHolder(DraraTixOfferHolder offerHolder) {
        draraTixOfferHolder = offerHolder;
    }

    public void setWebViewClient(DraraTixWebViewClient client) {
        webViewClient = client;
    }

    public void setMraidPreloadManager(MraidPreloadManager preloadManager) {
        mraidPreloadManager = preloadManager;
    }

    public void setApiHelper(ApiHelper apiHelper) {
        this.apiHelper = apiHelper;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setOfferJSInterface(OfferJSInterface offerJSInterface) {
        this.offerJSInterface = offerJSInterface;
    }

    public OfferJSInterface getOfferJSInterface() {
        if (offerJSInterface == null) {
            offerJSInterface = new OfferJSInterface();
        }
        return offerJSInterface;
    }

    public MraidJSInterface getMraidJSInterface() {
        if (mraidJSInterface == null) {
            mraidJSInterface = new MraidJSInterface();
        }
        return mraidJSInterface;
    }

    /**
     * The context is used only by a call that finds no stored view. Later calls ignore the context
     * they pass and return the first view, until resetInstanceFields clears it.
     */
    public DraraTixWebView getWebView(final Context context) {
        if (webView == null) {
            webView = new DraraTixWebView(context);
        }
        return webView;
    }

    public MraidPreloadManager getMraidPreloadManager() {
        return mraidPreloadManager;
    }

    public OfferViewerHandler getHandler() {
        if (handler == null) {
            handler = new OfferViewerHandler();
        }
        return handler;
    }

    final DraraTixWebViewClient getWebViewClient() {
        if (webViewClient == null) {
            webViewClient = new DraraTixWebViewClient();
        }
        return webViewClient;
    }

    public void setHandler(OfferViewerHandler handler) {
        this.handler = handler;
    }

    /**
     * Resets fields to null.
     */
    public void resetInstanceFields() {
        // Only the web view, offer JS interface, web view client and closable nav-bar view are
        // nulled, so their getters build fresh ones next time. The handler, offer holder, preload
        // manager, cache manager and API helper survive the reset.
        webView = null;
        offerJSInterface = null;

        // The MRAID interface object is kept and only its listener is detached, so
        // getMraidJSInterface keeps returning the same object, now with no listener.
        if (mraidJSInterface != null) {
            mraidJSInterface.setOnMraidEventListener(null);
        }

        webViewClient = null;
        webViewWithClosableNavBar = null;
    }
}
