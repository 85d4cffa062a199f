/*
 * Tests how Cocos2dLauncherActivity forwards lifecycle, key and activity-result events to
 * listeners added by name. It also checks the OBB code path and immersive mode. Recorder and
 * StaticPlugin append to the shared static events list. tearDown clears that list and the
 * GluHelpers properties field set by reflection, so no test sees another's state. Listeners get
 * events in the order they were added. A key consumed by one listener is not passed on, and each
 * activity result also goes out as a local ACTION_ON_ACTIVITY_RESULT broadcast.
 */
package com.nordanix.plugins.aunityinstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.GluHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dLauncherActivityTest {
    /**
     * Static so the StaticPlugin methods, which have no instance, can record into it.
     */
    static final List<String> events = new ArrayList<>();

    /** Records each event under its name; consumes the keys it is told to. */
    static class Recorder extends AndroidActivityListener {
        final String name;
        /**
         * Returned from onKeyDown; true tells the activity the key was handled.
         */
        final boolean consumeKeys;

        Recorder(String name, boolean consumeKeys) {
            this.name = name;
            this.consumeKeys = consumeKeys;
        }

        @Override
        public void onResume(Activity activity) {
            events.add(name + ".resume");
        }

        @Override
        public void onPause(Activity activity) {
            events.add(name + ".pause");
        }

        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            events.add(name + ".keyDown");
            return consumeKeys;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            events.add(name + ".result" + requestCode);
        }
    }

    /** A plug-in with static callbacks, one of them without the activity argument. */
    public static class StaticPlugin {
        public static void onStop(Activity activity) {
            events.add("static.stop");
        }

        public static void onRestart() {
            events.add("static.restart");
        }
    }

    @After
    public void tearDown() {
        events.clear();
        // Resets the static properties field that the OBB test sets, so other tests run without
        // its OBB settings.
        ReflectionHelpers.setStaticField(GluHelpers.class, "properties", null);
    }

    @Test
    public void forwardsEventsToListenersInOrderAndBroadcastsResults() throws Exception {
        // setup has already run create, start and resume before any listener is added, so only
        // events from the calls below are recorded.
        ActivityController<Cocos2dLauncherActivity> controller = Robolectric.buildActivity(Cocos2dLauncherActivity.class).setup();
        Cocos2dLauncherActivity game = controller.get();
        game.addListener("first", new Recorder("first", true));
        game.addListener("second", new Recorder("second", false));
        // Added by class name; it records only stop and restart because StaticPlugin defines only
        // those two methods.
        game.addListener("static", AndroidActivityListeners.createStaticListener(StaticPlugin.class.getName()));
        // A one-element array lets the anonymous receiver store the intent in a local.
        Intent[] broadcast = new Intent[1];
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent;
            }
        }, new IntentFilter(BroadcastingActivityListener.ACTION_ON_ACTIVITY_RESULT));

        // The recorders see pause and resume, and the static listener sees stop and restart; first
        // always comes before second, matching the order they were added.
        controller.pause().stop().restart().resume();
        // first returns true, so second never sees the key, as the events list shows.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent data = new Intent("picked");
        // Results are not consumed: both recorders get request code 7, and the broadcast carries
        // the code, the result and the data intent.
        game.onActivityResult(7, Activity.RESULT_OK, data);
        // The local broadcast is delivered through the main looper, so broadcast[0] is set only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first.pause", "second.pause", "static.stop", "static.restart", "first.resume", "second.resume",
                "first.keyDown", "first.result7", "second.result7"), events);
        assertEquals(7, broadcast[0].getIntExtra("requestCode", 0));
        assertEquals(Activity.RESULT_OK, broadcast[0].getIntExtra("resultCode", 0));
        assertEquals("picked", ((Intent) broadcast[0].getParcelableExtra("data")).getAction());
    }

    @Test
    public void packageCodePathIsTheObbWhenObbIsOn() {
        ShadowEnvironment.addExternalDir("sdcard");
        Properties properties = new Properties();
        properties.setProperty("OBB_ENABLED", "true");
        properties.setProperty("OBB_MAIN_FILENAME", "main.obb");
        // Set by reflection before the activity is built, so the activity reads OBB_ENABLED and
        // OBB_MAIN_FILENAME from these properties.
        ReflectionHelpers.setStaticField(GluHelpers.class, "properties", properties);

        Cocos2dLauncherActivity game = Robolectric.buildActivity(Cocos2dLauncherActivity.class).setup().get();

        assertEquals(new File(game.getObbDir(), "main.obb").getAbsolutePath(), game.getPackageCodePath());
    }

    @Test
    public void windowFocusTurnsOnImmersiveMode() {
        ActivityController<Cocos2dLauncherActivity> controller = Robolectric.buildActivity(Cocos2dLauncherActivity.class).setup();
        controller.windowFocusChanged(true);

        int flags = controller.get().getWindow().getDecorView().getSystemUiVisibility();
        // Masks out the other bits so only the three immersive flags are compared; all three must
        // be set once focus is gained.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
