/*
 * An activity built on PFNativeActivity that keeps the screen on and restores immersive
 * full-screen mode whenever it regains focus. It can report an OBB expansion file as its package
 * code path, and it fans Activity events out to registered AndroidActivityListener objects.
 * Listeners are kept by name in insertion order, starting with a BroadcastingActivityListener
 * added in onCreate, so listener calls need onCreate to have run first. Lifecycle events reach the
 * superclass first and then each listener. Key events reach the listeners first, and the first one
 * returning true consumes the event before the superclass sees it.
 */
package com.nordanix.plugins.aunityinstaller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.playfirst.pfgamelibsx.PFNativeActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cocos2dLauncherActivity extends PFNativeActivity {
    private final Logger _log = LoggerFactory.getLogger(Cocos2dLauncherActivity.class);

    /**
     * Keeps insertion order, so listeners hear events in the order they were added. Re-adding an
     * existing name replaces the listener but keeps its original position.
     */
    private Map<String, AndroidActivityListener> listeners;
    /**
     * Caches the path once it is computed. compareAndSet lets only the first computed value be
     * stored if two threads race.
     */
    private final AtomicReference<String> mObbPath = new AtomicReference<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _log.trace("onCreate({})", savedInstanceState);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listeners = new LinkedHashMap<>();
        // Keyed by class name, so a later addListener with that same name replaces it.
        addListener(BroadcastingActivityListener.class.getName(), new BroadcastingActivityListener());
    }

    @Override
    public String getPackageCodePath() {
        String obbPath = mObbPath.get();
        if (obbPath != null) return obbPath;

        // If OBB_ENABLED is "true", this is the OBB_MAIN_FILENAME file inside getObbDir();
        // otherwise it is null and the superclass path is used.
        File obbFile = getObbPath();
        mObbPath.compareAndSet(null, obbFile != null ? obbFile.getAbsolutePath() : super.getPackageCodePath());

        // Reads back the stored value, so every caller gets the same path even if its own
        // compareAndSet lost.
        return mObbPath.get();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        _log.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus reapplies the flags; losing focus leaves them unchanged.
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    @Override
    public void onResume() {
        _log.trace("onResume()");
        super.onResume();
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onResume(this);
        }
    }

    @Override
    public void onPause() {
        _log.trace("onPause()");
        super.onPause();
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onPause(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        _log.trace("onSaveInstanceState({})", outState);
        super.onSaveInstanceState(outState);
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onSaveInstanceState(this, outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (AndroidActivityListener listener : listeners.values()) {
            // Stops at the first listener that returns true, so later listeners and the superclass
            // never see that event.
            if (listener.onKeyDown(this, keyCode, event)) {
                return true;
            }
        }
        // Reached only when no listener consumed the event.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        for (AndroidActivityListener listener : listeners.values()) {
            if (listener.onKeyUp(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Adds listener to the container of listeners.
     *
     * @param name     unique listener name, for referencing (if required)
     * @param listener an instance of {@link AndroidActivityListener}
     */
    public void addListener(String name, AndroidActivityListener listener) {
        _log.trace("addListener({}, {})", name, listener);
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        listeners.put(name, listener);
    }

    /**
     * Removes listener from the container.
     *
     * @param name unique listener name
     */
    public void removeListener(String name) {
        _log.trace("removeListener({})", name);
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        // Removing an unknown name does nothing.
        listeners.remove(name);
    }

    @Override
    protected void onRestart() {
        _log.trace("onRestart()");
        super.onRestart();
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onRestart(this);
        }
    }

    @Override
    public void onStart() {
        _log.trace("onStart()");
        super.onStart();
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onStart(this);
        }
    }

    @Override
    public void onStop() {
        _log.trace("onStop()");
        super.onStop();
        for (AndroidActivityListener listener : listeners.values()) {
            listener.onStop(this);
        }
    }

    private File getObbPath() {
        String obbEnabledStr = GluHelpers.getProperty(this, "OBB_ENABLED");
        // Only the text "true" in any letter case enables OBB; a missing property or any other
        // text disables it.
        boolean obbEnabled = obbEnabledStr != null && Boolean.parseBoolean(obbEnabledStr);
        if (obbEnabled) {
            String obbFilename = GluHelpers.getProperty(this, "OBB_MAIN_FILENAME");
            return new File(getObbDir(), obbFilename);
        } else {
            return null;
        }
    }

    private void enableImmersiveMode() {
        // Set immersive view
        final View decorView = getWindow().getDecorView();
        // Hides the status and navigation bars and lays content out beneath them. The sticky flag
        // lets swiped-in bars hide again on their own.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // immersive mode sticky
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // layout stable 
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE); 

        // recheck the flags after a delay
        decorView.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the 500 ms delay, checks that IMMERSIVE_STICKY, FULLSCREEN and LOW_PROFILE
                // are all still set. If, say, FULLSCREEN was cleared, the masked value differs
                // from the full mask and the whole flag set is applied once more.
                if ((decorView.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE))
                        != (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE)) {
                    _log.debug("Immersive mode was not changed - resetting");
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // immersive mode sticky
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE // layout stable 
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE); 
                }
            }
        }, 500);
    }
}
