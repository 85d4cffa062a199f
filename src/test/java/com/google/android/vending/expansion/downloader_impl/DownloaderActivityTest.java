/*
 * Robolectric tests of the launcher DownloaderActivity: whether it starts the game activity, shows
 * an upgrade dialog or starts the expansion-file download service. Each test launches it as the
 * home screen would and pumps the main looper until background checks finish. The upgrade list
 * comes from a local HttpServer, reached through a JVM-wide https handler that sends
 * config.example to the port held in a system property. OBB settings are injected into GluHelpers'
 * cached properties.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.nordanix.plugins.aunityinstaller.Cocos2dLauncherActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer configServer;

    @After
    public void tearDown() {
        // the next test reads raw/properties again
        ReflectionHelpers.setStaticField(GluHelpers.class, "properties", null);
        // Stopping the server and clearing its port property leaves the installed https handler
        // with no port to send config.example requests to.
        if (configServer != null) {
            configServer.stop(0);
            System.clearProperty("test.configServerPort");
        }
    }

    /** Starts the launcher as Android does. */
    private DownloaderActivity launch() {
        // setup() takes the activity through create, start and resume with this launcher intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, DownloaderActivity.class);
        return Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done (10 s at most): the launcher's checks run on background threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round runs posted main-thread work, such as results from the background checks; if
        // time runs out it just returns, and the assertions that follow fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OBB on: the device gets shared storage, which holds the app's OBB folder. */
    private static void setProperties(String... keyValues) {
        ShadowEnvironment.addExternalDir("sdcard");
        Properties properties = new Properties();
        properties.setProperty("AUI_APPLICATION_ACTIVITY", Cocos2dLauncherActivity.class.getName());
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // Replaces the cached properties GluHelpers reads, so the launcher sees these until
        // tearDown clears the field.
        ReflectionHelpers.setStaticField(GluHelpers.class, "properties", properties);
    }

    @Test
    public void launchesTheGameScreenWhenTheConfigHostIsUnreachable() throws Exception {
        DownloaderActivity launcher = launch();
        // No server is started, so the upgrade check cannot reach its host, and the launcher still
        // goes on to the game activity and finishes.
        waitFor(() -> launcher.isFinishing());

        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Cocos2dLauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    /** Serves the upgrade list on 127.0.0.1; https://config.example is routed to it. */
    private void serveUpgradeList(String xml) throws IOException {
        // Port 0 lets the system pick a free port, which is published below; backlog 0 means the
        // system default.
        configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        configServer.createContext("/", exchange -> {
            // Only paths ending in /upgrade.xml get the list; any other path answers 404.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/upgrade.xml") ? xml.getBytes(StandardCharsets.UTF_8) : null;
            if (body != null) {
                exchange.getResponseHeaders().add("Last-Modified", "Fri, 18 Dec 2026 10:00:00 GMT");
            }
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 means no body, used for HEAD and for 404; otherwise the exact body
            // length is declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, head || body == null ? -1 : body.length);
            if (!head && body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        configServer.start();
        // The https handler reads this property on each connection, so a later test's server on a
        // new port is reached without installing a new handler.
        System.setProperty("test.configServerPort", String.valueOf(configServer.getAddress().getPort()));
        routeConfigHost();
    }

    /** Once per JVM: https URLs of config.example go to the local server, all others to the JDK's handler. */
    private static void routeConfigHost() throws IOException {
        // Built before the factory is installed, so this URL keeps the JDK's own https handler;
        // new URL(jdkHttps, spec) below reuses that handler instead of going through the factory
        // again.
        final URL jdkHttps = new URL("https://127.0.0.1/");
        // The JVM accepts a stream handler factory only once; a second call throws an Error,
        // caught below.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if ("config.example".equals(u.getHost())) {
                        return new URL("http", "127.0.0.1", Integer.getInteger("test.configServerPort"), u.getFile()).openConnection();
                    }
                    return new URL(jdkHttps, u.toExternalForm()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM; it reads the port from the system property
        }
    }

    @Test
    public void maintenanceListingThisVersionKeepsTheGameFromStarting() throws Exception {
        // The entry names versionCode 1 with maintenance frequency; the positive button closes the
        // launcher and no activity is started.
        serveUpgradeList("<upgrade><obsolete versionCode=\"1\" frequency=\"maintenance\"/></upgrade>");
        DownloaderActivity launcher = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.playfirst.cookingdashx.R.string.upgrade_maintenance), shadowOf(dialog).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void forcedUpgradeOpensTheStoreOrExits() throws Exception {
        // A forced upgrade matched by versionName 1.0; the negative button ends the launch with no
        // activity started, so the store URL is not opened either.
        serveUpgradeList("<upgrade><obsolete versionName=\"1.0\" frequency=\"force\" upgradeURL=\"market://details?id=com.playfirst.cookingdashx\"/></upgrade>");
        DownloaderActivity launcher = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.playfirst.cookingdashx.R.string.upgrade_force), shadowOf(dialog).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void onceUpgradeIsShownOnceAndPlayStartsTheGame() throws Exception {
        // With nag=once the first launch shows the dialog and its negative button still starts the
        // game; the second launch shows none.
        serveUpgradeList("<upgrade><obsolete versionCode=\"1\" nag=\"once\"/></upgrade>");
        DownloaderActivity first = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> first.isFinishing());
        // Clears the recorded dialog so the final null check covers only the second launch.
        ShadowAlertDialog.reset();

        DownloaderActivity second = launch();
        waitFor(() -> second.isFinishing());

        assertEquals(Cocos2dLauncherActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Cocos2dLauncherActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void missingObbStartsTheDownloadServiceWhichIsRefusedTheLicence() throws Exception {
        // OBB is on and main.obb is expected to be 4 bytes, but no such file exists, so the
        // launcher starts the download service.
        setProperties("OBB_ENABLED", "true", "OBB_MAIN_FILENAME", "main.obb", "OBB_MAIN_FILESIZE", "4");
        GDownloaderService service = Robolectric.buildService(GDownloaderService.class).create().get();
        // Binding is routed to this service instance, so the launcher connects to the same object
        // the test drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GDownloaderService.class),
                new ComponentName(app, GDownloaderService.class), service.onBind(null));

        DownloaderActivity launcher = launch();
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back the started service intent, since captured
        // locals must be effectively final.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // The started service is not run automatically here, so onStartCommand is called by hand
        // with that intent and startId 1.
        service.onStartCommand(started[0], 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        TextView status = launcher.findViewById(com.playfirst.cookingdashx.R.id.statusText);
        // The download fails on licensing: the status text says so, the dashboard stays hidden and
        // the game is not started.
        assertEquals(app.getString(com.playfirst.cookingdashx.R.string.state_failed_unlicensed), status.getText().toString());
        assertEquals(View.GONE, launcher.findViewById(com.playfirst.cookingdashx.R.id.downloaderDashboard).getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void obbOfTheRightSizeIsValidatedAndTheGameStarts() throws Exception {
        setProperties("OBB_ENABLED", "true", "OBB_MAIN_FILENAME", "main.obb", "OBB_MAIN_FILESIZE", "4");
        // A file in the OBB directory whose length matches OBB_MAIN_FILESIZE lets validation pass,
        // so the launcher starts the game.
        try (FileOutputStream out = new FileOutputStream(new File(app.getObbDir(), "main.obb"))) {
            out.write(new byte[4]);
        }

        DownloaderActivity launcher = launch();
        waitFor(() -> launcher.isFinishing());

        assertEquals(Cocos2dLauncherActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
