/*
 * Runs the startup gate before the game activity: it fetches a remote properties file, then a
 * remote upgrade file, then checks, requests permission for and downloads the expansion (.obb)
 * file, and finally launches the game. Control passes through chained callbacks: onCreate calls
 * checkProperties, whose background task ends in checkUpgrade or finishOnCreate; checkUpgrade may
 * stop at a dialog or call finishOnCreate; finishOnCreate leads to validateOrDownloadObb, which
 * either binds the download service's client stub and waits for state callbacks or validates files
 * at once. Both validation success and the no-OBB path reach startApplication, which reads
 * advertising values and then starts the launch activity. The steps share the SharedPreferences in
 * prefs, the static xAPKS and resourcesDownloaded values, and the mActivityStarted flag. The view
 * fields are only set by initializeDownloadUI, which must run before any download or validation
 * callback touches them.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nordanix.cookingdashx.CookingDashXApplication;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.ajavatools.Cocos2dAJavaTools;
import com.nordanix.plugins.aunityinstaller.logging.LoggingUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.playfirst.cookingdashx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Splash and installer activity that receives callbacks from the download service
 * (IDownloaderClient) and storage permission results; it finishes itself once it has started the
 * launch activity or when the user exits from a dialog.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOG_TAG = "DownloaderActivity";

    /**
     * Static, so the value outlives one instance of the activity within the process;
     * validateOrDownloadObb sets it and initializeDownloadUI reads it to decide whether a service
     * client stub is needed.
     */
    private static boolean resourcesDownloaded;
    /**
     * Prefix joined with the current version code; marks that a "once" upgrade dialog has already
     * been shown for that version.
     */
    private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";
    private static final String SHAREDPREF_NAME = "aui";
    /**
     * The four cached-* prefixes are joined with an obsolete version's name or code when the
     * upgrade file is stored; checkUpgrade removes every key starting with any of them before
     * writing the new set.
     */
    private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
    private static final String SHAREDPREF_CACHED_FREQUENCY_VER = "cached-nag-";
    private static final String SHAREDPREF_CACHED_URL_VER = "cached-url-";
    private static final String SHAREDPREF_CACHED_MSG_VER = "cached-msg-";
    /**
     * These two keys hold the server Last-Modified values of the upgrade file and the properties
     * file, compared with a HEAD result to decide whether to download again.
     */
    private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";
    private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";

    /**
     * Keys passed to the property lookup; a missing value falls back to a default at each use (OBB
     * off, "main.obb", size "1", a fixed build type, not a development build).
     */
    private static final String KEY_OBB_ENABLED = "OBB_ENABLED";
    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
    private static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";
    private static final String KEY_BUILD_TYPE = "BUILD_TYPE";
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";

    /**
     * Request code for the storage permission request; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int OBB_PERMISSION_REQUEST_CODE = 63817;


    /**
     * Describes an expansion file expected on the device.
     */
    static private class XAPKFile {
        /**
         * Set to true for the single entry that finishOnCreate builds.
         */
        public final boolean isMain;
        public final String fileName;
        /**
         * Expected size in bytes, passed with the name to Helpers.doesFileExist when checking
         * delivery.
         */
        public final long fileSize;

        public XAPKFile(boolean isMain, String fileName, long fileSize) {
            this.isMain = isMain;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    /**
     * Built only in finishOnCreate and only when OBB is enabled, so expansionFilesDelivered must
     * not run before that; with OBB disabled it stays unset.
     */
    private static XAPKFile[] xAPKS;

    /**
     * IStub that communicates with the downloader.
     */
    private IStub mDownloaderClientStub;
    private IndeterminateProgress indeterminateProgress;

    /**
     * The view fields below are bound only in initializeDownloadUI; the state, progress and
     * validation callbacks assume that method has already run.
     */
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    private ProgressBar mPB;
    private View mDashboard;
    private View mCellMessage;

    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Mirrors the pause button label: true means the button currently reads as "resume" and a
     * click asks the service to continue.
     */
    private boolean mStatePaused;

    /**
     * Last state passed to setState; it starts at 0, so the first report of any non-zero state
     * counts as a change.
     */
    private int mState;

    /**
     * Set true in onStart and false in onStop so validateOrDownloadObb knows whether it must
     * connect a stub created after onStart already ran; it is created in onCreate after the
     * task-root check.
     */
    private AtomicBoolean mActivityStarted;

    /**
     * Proxy to the download service, set in onServiceConnected; null until the service connects,
     * so the pause button ignores clicks before then.
     */
    private IDownloaderService mRemoteService;
    /**
     * Read from the launching intent; when true, finishOnCreate takes the permission path even if
     * the OBB file and its folder are already accessible.
     */
    private boolean mRequireStoragePermissionForObb;
    private SharedPreferences prefs;

    /**
     * Returns false as soon as one expected file is missing or has another size, and true only
     * when every entry passes; an empty array gives true. It runs on the main thread from
     * validateOrDownloadObb and on a worker thread inside the validation task.
     */
    private boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            if (!Helpers.doesFileExist(this, xf.fileName, xf.fileSize, false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * if the download isn't present, we initialize the download UI. This ties
     * all of the controls into the remote service calls.
     */
    private void initializeDownloadUI() {
        // Layout and ids are looked up by name against the package at run time, so the layout must
        // define each named id or the casts and listener calls below fail.
        Resources res = getResources();
        String packageName = getPackageName();
        // The stub is created only while a download is still pending; when files were already
        // present it stays null and onStart, onStop and onDestroy skip connecting it.
        if (!resourcesDownloaded) {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
        }
        // Replaces the splash layout set in onCreate; every findViewById below depends on this
        // layout being in place.
        setContentView(res.getIdentifier("layout/main", null, packageName));

        mPB = (ProgressBar) findViewById(res.getIdentifier("id/progressBar", null, packageName));
        mStatusText = (TextView) findViewById(res.getIdentifier("id/statusText", null, packageName));
        mProgressFraction = (TextView) findViewById(res.getIdentifier("id/progressAsFraction", null, packageName));
        mProgressPercent = (TextView) findViewById(res.getIdentifier("id/progressAsPercentage", null, packageName));
        mAverageSpeed = (TextView) findViewById(res.getIdentifier("id/progressAverageSpeed", null, packageName));
        mTimeRemaining = (TextView) findViewById(res.getIdentifier("id/progressTimeRemaining", null, packageName));
        mDashboard = findViewById(res.getIdentifier("id/downloaderDashboard", null, packageName));
        mCellMessage = findViewById(res.getIdentifier("id/approveCellular", null, packageName));
        mPauseButton = (Button) findViewById(res.getIdentifier("id/pauseButton", null, packageName));
        mWiFiSettingsButton = (Button) findViewById(res.getIdentifier("id/wifiSettingsButton", null, packageName));

        // Toggles between pause and continue on the service, then flips the local label right
        // away; the next onDownloadStateChanged call sets the label again from the reported state.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mRemoteService == null) {
                    return;
                }

                if (mStatePaused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }

                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Grants the cellular download flag first so the continue request that follows may proceed
        // over mobile data, then hides the cellular prompt.
        Button resumeOnCell = (Button) findViewById(res.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applies the theme, shows the splash, sets up debug flags and logging, and starts the
        // chain of checks with checkProperties.
        super.onCreate(savedInstanceState);

        // The style is applied before setContentView so the splash layout is inflated with it.
        int resid = getResources().getIdentifier("theme_game_fullscreen", "style", getPackageName());
        getTheme().applyStyle(resid, true);

        setContentView(R.layout.splash_main);
        CookingDashXApplication.setCurrentActivity(this);

        // If the game is already started
        if (!isTaskRoot()) {
            GluHelpers.Log.d(LOG_TAG, "Started while in the gameplay - finishing");
            finish();
            return;
        }

        // Save state of activity start for checking whether to
        // execute handler call backs
        mActivityStarted = new AtomicBoolean();

        mRequireStoragePermissionForObb = getIntent().getBooleanExtra("REQUIRE_STORAGE_PERMISSION_FOR_OBB", false);

        final String dev = GluHelpers.getProperty(this, KEY_DEV_BUILD);
        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other
        // value turns the development flag off.
        GluHelpers.TRUE_DEBUG = (dev != null) ? Boolean.parseBoolean(dev) : false;
        File sdcard = Environment.getExternalStorageDirectory();
        File debug = sdcard != null ? new File(sdcard, ".gludebug") : null;
        // Verbose mode is also switched on by the presence of a marker file in external storage,
        // even when the property says otherwise.
        GluHelpers.DEBUG = GluHelpers.TRUE_DEBUG || (debug != null && debug.exists());

        // Loggers are set up from DEBUG, so this must follow the two flag assignments above.
        LoggingUtils.initLoggers(GluHelpers.DEBUG);

        GluHelpers.Log.d(LOG_TAG, "AUnityInstaller Version: 4.7.3");

        // Opened before checkProperties because its background task and the later upgrade check
        // read and write these preferences.
        prefs = getSharedPreferences(SHAREDPREF_NAME, 0);

        // Hands control to the property fetch; the rest of startup continues from that task's
        // onPostExecute.
        checkProperties();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy, then sends it the client stub's messenger so
        // the service can report state and progress; this needs mDownloaderClientStub, which
        // exists whenever connect was called.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);

        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * The download state should trigger changes in the UI.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        // Computed before setState updates mState, so a repeated report of the same state is not
        // treated as new; this keeps state 5 from starting validation more than once.
        boolean isFirstDownloadStateCallback = this.mState != newState;
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Each group of state numbers picks a combination of paused label, indeterminate bar,
        // dashboard and cellular prompt; any number not listed is shown as paused with an
        // indeterminate bar and the dashboard visible.
        switch (newState) {
        case 1:
        case 2:
        case 3:
            paused = false;
            indeterminate = true;
            break;

        case 4:
            paused = false;
            indeterminate = false;
            break;

        case 5:
            if (isFirstDownloadStateCallback)
                validateXAPKZipFiles();
            // Returns without touching the views so the validation task's own status text and
            // button label are not overwritten.
            return;

        case 7:
        case 12:
        case 14:
            paused = true;
            indeterminate = false;
            break;

        case 8:
        case 9:
            paused = true;
            indeterminate = false;
            showCellMessage = true;
            showDashboard = false;
            break;

        case 15:
        case 16:
        case 18:
        case 19:
            paused = true;
            indeterminate = false;
            showDashboard = false;
            break;

        default:
            paused = true;
            indeterminate = true;
            showDashboard = true;
            showCellMessage = false;
            break;
        }

        // Visibility is changed only when it differs, avoiding a needless layout pass on frequent
        // callbacks.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    /**
     * Sets the state of the various controls based on the progressinfo object
     * sent from the downloader service.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Resources res = getResources();
        String packageName = getPackageName();

        mAverageSpeed.setText(getString(res.getIdentifier("string/kilobytes_per_second", null, packageName), Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(res.getIdentifier("string/time_remaining", null, packageName), Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting right by 8 divides by 256 so long byte counts fit the bar's int range; for
        // example 600,000,000 total and 150,000,000 done give a max of 2,343,750 and progress of
        // 585,937, about a quarter.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the full long values and integer division truncates, so 150,000,000
        // of 600,000,000 shows "25%", and 199 of 1,000 bytes shows "19%".
        mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results line up by index with the permissions array; only granted names are
        // collected.
        if (requestCode == OBB_PERMISSION_REQUEST_CODE) {
            Collection<String> grantedPermissions = new ArrayList<String>();

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i]);
                }
            }

            // Both storage permissions must be granted; if either is denied, or the arrays come
            // back empty after the user dismisses the request, the failure dialog is shown.
            boolean storagePermissionsGranted = grantedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && grantedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (storagePermissionsGranted) {
                validateOrDownloadObb();
            } else {
                showObbPermissionRequestFailedDialog();
            }
        }
    }

    /**
     * Connect the stub to our service on start.
     */
    @Override
    protected void onStart() {
        // Connects only when the stub already exists; when validateOrDownloadObb creates it after
        // this runs, that method connects it itself using mActivityStarted.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
        // Set after super.onStart so the flag reports true only once the activity has actually
        // started.
        mActivityStarted.set(true);
    }

    /**
     * Disconnect the stub from our service on stop
     */
    @Override
    protected void onStop() {
        // Disconnecting while stopped means service callbacks are not delivered to views that are
        // no longer visible; onStart connects again.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        mActivityStarted.set(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Disconnects and drops the stub so no further callbacks reach the destroyed activity.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
            mDownloaderClientStub = null;
        }

        super.onDestroy();
    }

    // Download last modified time task
    private static Callable<Long> getLastModifiedTimeTask(final URL url) {
        // Sends a HEAD request with 2-second connect and read timeouts and returns the
        // Last-Modified header as epoch milliseconds; HttpURLConnection gives 0 when the header is
        // missing, which both callers treat as "file not found".
        return new Callable<Long>() {
            @Override
            public Long call() throws IOException {
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();
                final long lastModified = connection.getLastModified();
                connection.disconnect();
                return lastModified;
            }
        };
    }

    // Permissions are considered granted if the file exists and we can read and write to it or the file does not exist yet
    private static boolean canAccessFile(File file) {
        // Because && binds tighter than ||, this reads as "missing, or both readable and
        // writable"; finishOnCreate applies it to the OBB file and to its parent folder.
        return !file.exists() || file.canRead() && file.canWrite();
    }

    private void showObbPermissionRequestFailedDialog() {
        // Message and button are looked up by name; the only button opens the app's settings page,
        // and cancelling finishes the activity, so the game does not start without the
        // permissions.
        new AlertDialog.Builder(this)
            .setMessage(getResources().getIdentifier("string/obb_permissions_request_failed_description", null, getPackageName()))
            .setPositiveButton(
                getResources().getIdentifier("string/update_permissions", null, getPackageName()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showAppInfoAndFinish();
                    }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Just kill the game if cancelled
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            })
            .show();
    }


    private void showAppInfoAndFinish() {
        // Opens this package's system settings page in a new task; the activity finishes whether
        // or not that screen could be opened.
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            GluHelpers.Log.e(LOG_TAG, "Failed to launch app settings.", e);
        }

        finish();
    }


    /**
     * Proceeds to launching the game.
     */
    private void startApplication() {
        // The game is started only after the advertising values have been read in the background;
        // initAdvertising calls launchActivity when it finishes.
        initAdvertising();
    }

    /**
     * Starts the activity
     */
    private void launchActivity() {
        // The launch class comes from a property when it is non-empty, otherwise from a fixed
        // default; an unknown class name becomes a RuntimeException on the main thread.
        final String launchClass = GluHelpers.getProperty(this, "AUI_APPLICATION_ACTIVITY");
        String className = "com.nordanix.plugins.aunityinstaller.UnityLauncherActivity";
        if (!TextUtils.isEmpty(launchClass)) {
            className = launchClass;
        }
        Class<?> clasz;
        try {
            clasz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Starts the game with the application context and then finishes, so this activity does
        // not stay on the back stack.
        startActivity(new Intent(getApplicationContext(), clasz));

        GluHelpers.Log.d(LOG_TAG, "Start application");
        finish();
    }


    private void initAdvertising() {
        // The reads run on a background thread; onPostExecute then runs on the main thread and
        // launches the game whatever the outcome of the reads.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                boolean retrieved = false;
                // The environment supplies the engine helper's context when one exists and this
                // activity otherwise.
                Cocos2dAJavaTools androidTools = new Cocos2dAJavaTools(new AJavaToolsPlatformEnvironment() {
                    @Override
                    public Activity getCurrentActivity() {
                        if(Cocos2dxHelper.getContext()!= null)
                            return Cocos2dxHelper.getContext();
                        else
                            return DownloaderActivity.this;
                    }
                }, false);
                // Reads both values. An exception is logged and ends the attempt, so the game is
                // launched even when the values cannot be read.
                do {
                    try {
                        androidTools.getDirectAdvertisingId();
                        androidTools.getAdvertisingIdOptOutFlag();
                        retrieved = true;
                    } catch (Exception e) {
                        GluHelpers.Log.w(LOG_TAG, "Failed to read advertising id", e);
                        break;
                    }
                } while (!retrieved);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Called after doInBackground returns, including when the read failed and the loop
                // exited through break.
                launchActivity();
            }
        }.execute();
    }

    /**
     * Checks in the background that every expansion file is present with the
     * expected size and updates the UI with the result.
     */
    private void validateXAPKZipFiles() {
        // onPreExecute switches the dashboard to a verifying message on the main thread,
        // doInBackground runs the delivery check off the main thread, and onPostExecute reports
        // the result and either starts the game or turns the button into an exit.
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            @Override
            protected void onPreExecute() {
                Resources res = getResources();
                String packageName = getPackageName();
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(res.getIdentifier("string/text_verifying_download", null, packageName));
                mPauseButton.setText(res.getIdentifier("string/text_button_cancel_verify", null, packageName));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Reads the static xAPKS, so finishOnCreate must have built it before this task
                // runs.
                return expansionFilesDelivered();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Resources res = getResources();
                String packageName = getPackageName();
                // On success the status changes to complete and startApplication begins the
                // launch; the pause button keeps its earlier listener.
                if (result) {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_complete", null, packageName));
                    mPauseButton.setText(android.R.string.ok);
                    startApplication();

                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_failed", null, packageName));
                    // On failure the button's listener is replaced so a click finishes the
                    // activity instead of pausing or resuming the service.
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }

        };

        // The argument only satisfies the varargs call; doInBackground does not read it.
        validationTask.execute(new Object());
    }

    /**
     * Deletes every .obb file from the expansion file save path.
     */
    private void removeObsolete() {
        // delete any obsolete files
        File fileForNewFile = new File(Helpers.getSaveFilePath(this));
        if (fileForNewFile.exists()) {
            File[] files = fileForNewFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".obb");
                }
            });
            for (File file : files) {
                file.delete();
            }
        }
    }


    /**
     * Stores the new download state and shows its description.
     */
    private void setState(int newState) {
        // The status text is updated only when the state number changes, using the helper that
        // maps a state to its message resource.
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
        }
    }

    /**
     * Records the new paused flag and shows the opposite action on the button: "resume" while
     * paused, "pause" while running.
     */
    private void setButtonPausedState(boolean paused) {
        Resources res = getResources();
        String packageName = getPackageName();
        mStatePaused = paused;
        int stringResourceID = paused ? res.getIdentifier("string/text_button_resume", null, packageName) : res.getIdentifier("string/text_button_pause", null, packageName);
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Reached after the upgrade check lets the user through, or directly when the properties fetch
     * failed; it decides whether an OBB is needed and routes through the permission checks to
     * validateOrDownloadObb.
     */
    private void finishOnCreate() {
        final String obbEnabled = GluHelpers.getProperty(this, KEY_OBB_ENABLED);
        final boolean enabled = (obbEnabled != null) ? Boolean.parseBoolean(obbEnabled) : false;

        final String mainFileName = GluHelpers.getProperty(this, KEY_OBB_MAIN_FN);
        final String mainFileNameFinal = (mainFileName != null) ? mainFileName : "main.obb";

        final String mainFileSize = GluHelpers.getProperty(this, KEY_OBB_MAIN_FS);
        // A size property that is not a decimal number makes Long.parseLong below throw.
        final String mainFileSizeFinal = (mainFileSize != null) ? mainFileSize : "1";

        // With OBB disabled the game starts at once and xAPKS is never built.
        if (!enabled) {
            startApplication(); // No OBB was required - proceed normally
            return;
        }

        // Exactly one expected file, the main one, is checked in this flow.
        xAPKS = new XAPKFile[1];
        xAPKS[0] = new XAPKFile(true, mainFileNameFinal, Long.parseLong(mainFileSizeFinal));

        final File localFile = new File(Helpers.generateSaveFileName(this, xAPKS[0].fileName));

        // Permissions are requested when the intent demands it or when either the file or its
        // folder exists but cannot be read and written; for example a missing file in a writable
        // folder skips straight to validateOrDownloadObb.
        if (mRequireStoragePermissionForObb || !(canAccessFile(localFile) && canAccessFile(localFile.getParentFile()))) {
            final boolean write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            // A request is needed when either of the two storage permissions is not yet granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || !write) {
                final boolean writeRequested = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                final boolean readRequested = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

                // When the system suggests a rationale for either permission, an explaining dialog
                // comes first; both its OK button and cancelling lead to the same request.
                if (writeRequested || readRequested) {
                    new AlertDialog.Builder(this)
                        .setMessage(getResources().getIdentifier("string/obb_permissions_request_rationale", null, getPackageName()))
                        .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestStoragePermissions();
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestStoragePermissions();
                            }
                        })
                        .show();
                }
                else {
                    requestStoragePermissions();
                }
            }
            else {
                validateOrDownloadObb();
            }
        }
        else {
            validateOrDownloadObb();
        }
    }


    private void requestStoragePermissions() {
        // Both permissions go in one request; the answer arrives in onRequestPermissionsResult
        // under OBB_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, OBB_PERMISSION_REQUEST_CODE);
    }


    private void validateOrDownloadObb() {
        // Stored in the static before initializeDownloadUI so that method knows whether to create
        // the client stub.
        resourcesDownloaded = expansionFilesDelivered();

        if (!resourcesDownloaded) {
            // Clears any partial or mismatched .obb before the download service starts.
            removeObsolete();
            // build the dashboard
            try {
                Intent intent = getIntent();
                // Builds an intent that reopens this activity with the same action and categories;
                // wrapped in a PendingIntent, it is handed to the service when the download is
                // started.
                Intent launchIntent = new Intent(this, DownloaderActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.setAction(intent.getAction());
                if (intent.getCategories() != null) {
                    for (String category : intent.getCategories()) {
                        launchIntent.addCategory(category);
                    }
                }

                // Request code 0 with FLAG_UPDATE_CURRENT, so an existing matching PendingIntent
                // has its extras replaced rather than a second one being created.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // request that the service download the resources
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, GDownloaderService.class);

                // if download is not required smartly move to next activity
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    initializeDownloadUI();
                    if (mDownloaderClientStub != null && mActivityStarted.get()) {
                        mDownloaderClientStub.connect(this);
                    }
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                GluHelpers.Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        // Reached when the files were already present, when the service said no download is
        // needed, or after the exception; validation then decides whether the game starts.
        initializeDownloadUI();
        validateXAPKZipFiles();
    }

    /**
     * Downloads the remote properties file for this version when its server timestamp differs from
     * the stored one, then continues to the upgrade check, or straight to finishOnCreate on
     * failure.
     */
    private void checkProperties() {
        GluHelpers.Log.d(LOG_TAG, "checkProperties()");
        String packageName = getPackageName();
        String versionCode;

        try {
            // If the version code cannot be read, the properties fetch is skipped and the upgrade
            // check runs directly.
            versionCode = String.valueOf(getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception exp) {
            GluHelpers.Log.d(LOG_TAG, "Could not determine versions, skipping upgrade check");
            checkUpgrade();
            return;
        }

        final String build = GluHelpers.getProperty(this, KEY_BUILD_TYPE);
        final String buildType = (build != null) ? build : "google";
        final String obbEnabled = GluHelpers.getProperty(this, KEY_OBB_ENABLED);
        // The OBB state segment is "split" when OBB is enabled and "full" otherwise, so split and
        // full builds fetch different files.
        final String obbState = Boolean.parseBoolean((obbEnabled != null ? obbEnabled : "false")) ? "split" : "full";

        // The path depends on package, build type, OBB state and version code; for package a.b,
        // build type x, OBB enabled, version 12 and no debug flag, it ends in
        // "DynamicProperties/a.b-x-split/12/properties.dat".
        final StringBuilder url = new StringBuilder()
                .append("https://config.example/")
                .append("DynamicProperties/")
                .append(packageName)
                .append('-')
                .append(buildType)
                .append('-')
                .append(obbState)
                .append('/')
                .append(versionCode)
                .append("/properties")
                .append(GluHelpers.TRUE_DEBUG ? "-debug" : "")
                .append(".dat");
        GluHelpers.Log.d(LOG_TAG, "Using URL: " + url);

        // The task returns 1 after a new download, 0 when the file is missing or unchanged, and -1
        // on timeout or error; only -1 skips the upgrade check.
        new AsyncTask<String, Object, Integer>() {
            @Override
            protected Integer doInBackground(String... urls) {
                ExecutorService executor = null;

                try {
                    final URL url = new URL(urls[0]);
                    executor = Executors.newSingleThreadExecutor();

                    // check the timestamp of server file VS local file here
                    long lastModified = executor.submit(getLastModifiedTimeTask(url)).get(5, TimeUnit.SECONDS);
                    // A zero Last-Modified is treated as "not found" but still returns 0, so the
                    // upgrade check still runs.
                    if (lastModified == 0) {
                        GluHelpers.Log.d(LOG_TAG, "File not found");
                        return 0;
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Server File: " + lastModified + ": " + new Date(lastModified));
                        GluHelpers.Log.d(LOG_TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));

                        // The stored value defaults to -1, so on first run any real timestamp
                        // differs and the file is downloaded.
                        if (lastModified != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
                            GluHelpers.Log.d(LOG_TAG, "Downloading new properties file");

                            final URLConnection connection = url.openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);

                            // The download goes to a temporary file in app-private storage first;
                            // an exception while reading or writing exits the task with -1 before
                            // the rename, so the previous properties file stays in place.
                            final File tmp = getFileStreamPath("tmp-properties.dat");

                            InputStream in = null;
                            OutputStream out = null;
                            try {
                                in = connection.getInputStream();
                                out = new FileOutputStream(tmp);

                                // Copies in 16 KiB chunks until read returns a negative count at
                                // end of stream.
                                byte[] buf = new byte[16384];
                                while (true) {
                                    int fragment = in.read(buf);
                                    if (fragment < 0) {
                                        break;
                                    }
                                    out.write(buf, 0, fragment);
                                }
                            } finally {
                                if (in != null) {
                                    in.close();
                                }
                                if (out != null) {
                                    out.close();
                                }
                            }

                            // The destination name carries the version code, for example
                            // "properties-12.dat" for version code 12, so each installed version
                            // keeps its own copy.
                            final File dest = getFileStreamPath("properties-" + versionCode + ".dat");
                            dest.delete();
                            tmp.renameTo(dest);

                            // update timestamp in sh pref
                            if (lastModified > 0) {
                                final SharedPreferences.Editor edit = prefs.edit();
                                edit.putLong(SHAREDPREF_LAST_PROP_UPDATE, lastModified);
                                edit.apply();
                            }

                            return 1;
                        } else {
                            GluHelpers.Log.d(LOG_TAG, "Timestamps match, using cached copy");
                            return 0;
                        }
                    }

                } catch (TimeoutException e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Request to load dynamic properties has timed out");
                    }
                    return -1;
                } catch (Exception e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Failed to get dynamic properties", e);
                    }
                    return -1;
                } finally {
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A negative result skips checkUpgrade and goes straight to the OBB step; 0 or 1
                // continue to the upgrade check.
                if (result < 0) {
                    GluHelpers.Log.d(LOG_TAG, "Skipping checkUpgrade() because of error");
                    finishOnCreate();
                } else {
                    checkUpgrade();
                }
            }
        }.execute(url.toString());
    }

    /**
     * Decides, from cached or freshly downloaded server rules, whether the installed version is
     * obsolete or in maintenance, and shows the matching dialog or continues to finishOnCreate.
     */
    private void checkUpgrade() {
        GluHelpers.Log.d(LOG_TAG, "checkUpgrade()");
        // packageInfo throws a RuntimeException when the own package cannot be found, which would
        // stop this check on the main thread.
        final PackageInfo packageInfo = packageInfo();
        final int currentVersionCode = packageInfo.versionCode;
        final String currentVersionName = packageInfo.versionName;

        GluHelpers.Log.d(LOG_TAG, String.format("Current versionCode=%s, versionName=%s", currentVersionCode, currentVersionName));

        // Check for Enforced Nag
        if (TextUtils.equals(versionedPrefString(SHAREDPREF_CACHED_FREQUENCY_VER, ""), "enforce") && versionedPrefBoolean(SHAREDPREF_CACHED_VER, false)) {
            showEnforcingObsoleteDialog();
            return;
        }

        final String build = GluHelpers.getProperty(this, KEY_BUILD_TYPE);
        final String buildType = (build != null) ? build : "google";

        final String url = "https://config.example/" + "ForcedUpgrade/" + getPackageName() + '-' + buildType + "/upgrade" + (GluHelpers.TRUE_DEBUG? "-debug" : "") + ".xml";

        GluHelpers.Log.d(LOG_TAG, "Using URL: " + url);

        // Returns 1 after parsing and storing a new upgrade file, 0 when timestamps match, and -1
        // for a missing file, timeout or error; unlike the properties task, a zero Last-Modified
        // here yields -1.
        new AsyncTask<String, Object, Integer>() {
            @Override
            protected Integer doInBackground(final String... urls) {

                URL url;
                ExecutorService executor = null;

                try {
                    url = new URL(urls[0]);
                    GluHelpers.Log.d(LOG_TAG, "Checking modified time");
                    executor = Executors.newSingleThreadExecutor();

                    // Check the timestamp of server file VS local file here
                    long lastModified = executor.submit(getLastModifiedTimeTask(url)).get(5, TimeUnit.SECONDS);
                    if (lastModified == 0) {
                        GluHelpers.Log.d(LOG_TAG, "File not found");
                        return -1;
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Server File: " + lastModified + ": " + new Date(lastModified));
                        GluHelpers.Log.d(LOG_TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)));
                        if (lastModified != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
                            GluHelpers.Log.d(LOG_TAG, "Downloading new upgrade file");

                            // Take CPU marshalling out of the main thread
                            final SAXParserFactory spf = SAXParserFactory.newInstance();
                            final SAXParser sp;
                            sp = spf.newSAXParser();
                            final XMLReader xr;
                            xr = sp.getXMLReader();
                            // Never resolve external entities from the downloaded document
                            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                            // Create a new ContentHandler and apply it to the XML-Reader
                            final UpgradeXMLHandler handler = new UpgradeXMLHandler();
                            xr.setContentHandler(handler);

                            // Parse the xml-data from our URL
                            final InputStream upgradeStream = url.openStream();
                            // The stream is closed even if parsing throws; the exception then
                            // reaches the catch and the task returns -1.
                            try {
                                xr.parse(new InputSource(upgradeStream));
                            } finally {
                                upgradeStream.close();
                            }

                            // Retrieve the relevant data from the XML stream and create settings
                            final SharedPreferences.Editor edit = prefs.edit();

                            // If timestamps are different mark as updated
                            if (lastModified > 0) {
                                edit.putLong(SHAREDPREF_LAST_UPGR_CHECK, lastModified);
                            }

                            // Clean up all old values
                            final String[] prefix = {
                                    SHAREDPREF_CACHED_VER,
                                    SHAREDPREF_CACHED_FREQUENCY_VER,
                                    SHAREDPREF_CACHED_URL_VER,
                                    SHAREDPREF_CACHED_MSG_VER
                            };
                            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                                final String key = e.getKey();
                                GluHelpers.Log.d(LOG_TAG, key + "/" + e.getValue());
                                for (int i = 0; i < prefix.length; ++i) {
                                    if (key.startsWith(prefix[i])) {
                                        edit.remove(key);
                                    }
                                }
                            }

                            // Save new values
                            for (int i = 0; i < handler.upgradeFrequency.size(); ++i) {
                                final String versionName = handler.upgradeVersionName.get(i);
                                final String versionCode = handler.upgradeVersionCode.get(i);
                                GluHelpers.Log.d(LOG_TAG,
                                        "Obsolete -"
                                        + (versionName != null ? " VN:" + versionName : "")
                                        + (versionCode != null ? " VC:" + versionCode : ""));

                                // Each entry is stored under both its version name and its version
                                // code when present; for name "1.2" and code "12", the keys
                                // cached-ver-1.2 and cached-ver-12 are both set, and likewise for
                                // frequency, URL and message.
                                final String[] storeKeys = { versionName, versionCode };
                                for (int j = 0; j < storeKeys.length; ++j) {
                                    final String storeKey = storeKeys[j];
                                    if (storeKey != null) {
                                        edit.putBoolean(SHAREDPREF_CACHED_VER + storeKey, true)
                                            .putString(SHAREDPREF_CACHED_FREQUENCY_VER + storeKey, handler.upgradeFrequency.get(i))
                                            .putString(SHAREDPREF_CACHED_URL_VER + storeKey, handler.upgradeURL.get(i))
                                            .putString(SHAREDPREF_CACHED_MSG_VER + storeKey, handler.upgradeMessage.get(i));
                                    }
                                }
                            }

                            edit.apply();

                            return 1;

                        } else {
                            GluHelpers.Log.d(LOG_TAG, "Timestamps match, using cached copy");
                            return 0;
                        }
                    }

                } catch (TimeoutException e) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Request to load upgrade file has timed out");
                    }
                    return -1;
                } catch (final Exception ex) {
                    if (GluHelpers.DEBUG) {
                        GluHelpers.Log.w(LOG_TAG, "Failed to get upgrade file", ex);
                    }
                    return -1;
                } finally {
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A null result is handled like an error.
                final int resp = result != null ? result : -1;
                final DialogInterface.OnClickListener clickListener;
                final DialogInterface.OnCancelListener oclistener;
                boolean killGameOnCancel = false;
                final String upgradeUrl;

                // These reads look up the current version by name first, then by code, so either
                // form listed on the server matches.
                boolean versionIsCached = versionedPrefBoolean(SHAREDPREF_CACHED_VER, false);
                boolean haveDisplayedNag = prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + currentVersionCode, false);
                String upgradeFrequency = versionedPrefString(SHAREDPREF_CACHED_FREQUENCY_VER, "");
                upgradeUrl = versionedPrefString(SHAREDPREF_CACHED_URL_VER, "http://mobile.example");
                String message = versionedPrefString(SHAREDPREF_CACHED_MSG_VER, "");

                // A dialog is shown only when the check succeeded (0 or 1) and the current version
                // is flagged; after an error the cached flag is ignored here and the game
                // proceeds.
                if (resp != -1 && versionIsCached) {
                    // If nothing has changed and 'once' and already shown the'once' dialog
                    if (resp == 0 && versionIsCached && TextUtils.equals(upgradeFrequency, "once") && haveDisplayedNag) {
                        GluHelpers.Log.d(LOG_TAG, "Already Displayed Nag For This Version");
                        finishOnCreate();
                        return;
                    }

                    // Maintenance mode shows a dialog whose only outcome is finishing the
                    // activity.
                    if (TextUtils.equals(upgradeFrequency, "maintenance")) {
                        GluHelpers.Log.d(LOG_TAG, "Version is in maintenance mode - Display popup");
                        showMaintenanceModeDialog();
                        return;
                    }

                    GluHelpers.Log.d(LOG_TAG, "Version Is Obsolete - Display Popup");

                    // Wi-Fi state matters only for the "wififorce" rule: connected means upgrading
                    // is forced, otherwise it behaves like "always".
                    final boolean wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();

                    // Cancelling kills the game for "force", "enforce", or "wififorce" while on
                    // Wi-Fi; for every other rule, cancelling lets the game start.
                    killGameOnCancel = TextUtils.equals(upgradeFrequency, "force")
                                       || TextUtils.equals(upgradeFrequency, "enforce")
                            || (TextUtils.equals(upgradeFrequency, "wififorce") && wifi);

                    // If 'once' then once per version
                    if (TextUtils.equals(upgradeFrequency, "once")) {
                        // Recorded under the current version code as the dialog is about to be
                        // shown, so the next unchanged check skips it.
                        prefs.edit().putBoolean(SHAREDPREF_ONCE_SHOWN_VC + currentVersionCode, true).apply();
                    }

                    final boolean killOnCancel = killGameOnCancel;
                    // Cancelling either finishes the activity or dismisses the dialog and
                    // continues through finishOnCreate, depending on the rule captured in
                    // killOnCancel.
                    oclistener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            if (killOnCancel) {
                                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                                finish();
                            } else {
                                dialog.dismiss();
                                GluHelpers.Log.d(LOG_TAG, "Launch Game");
                                finishOnCreate();
                            }
                        }
                    };

                    // Define callback to handle user choices
                    clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Start Intent for User's Choice
                                GluHelpers.Log.d(LOG_TAG, "Launching URL: " + upgradeUrl);
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
                                startActivity(intent);
                                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                                finish();
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                oclistener.onCancel(dialog);
                            }
                        }
                    };

                    // Show the dialog
                    GluHelpers.Log.d(LOG_TAG, "Show Popup");

                    int titleResId;
                    int messageResId;
                    int negativeButtonResId;

                    // This resource is used as the label of the positive (upgrade) button, not as
                    // the dialog title.
                    titleResId = stringResourceId("upgrade_button_upgrade");

                    // "once" and "always" (and "wififorce" off Wi-Fi) offer a launch button;
                    // forcing rules show the force text with an exit button; any unrecognized rule
                    // falls back to the "always" text with a launch button.
                    if (TextUtils.equals(upgradeFrequency, "once")) {
                        messageResId = stringResourceId("upgrade_once");
                        negativeButtonResId = stringResourceId("upgrade_button_launch");
                    } else if (TextUtils.equals(upgradeFrequency, "always") || (TextUtils.equals(upgradeFrequency, "wififorce") && !wifi)) {
                        messageResId = stringResourceId("upgrade_always");
                        negativeButtonResId = stringResourceId("upgrade_button_launch");
                    } else {
                        if (killGameOnCancel) {
                            messageResId = stringResourceId("upgrade_force");
                            negativeButtonResId = stringResourceId("upgrade_button_exit");
                        } else {
                            messageResId = stringResourceId("upgrade_always");
                            negativeButtonResId = stringResourceId("upgrade_button_launch");
                        }
                    }

                    // A non-empty message cached from the server replaces the localized text
                    // chosen above.
                    String messageText = TextUtils.isEmpty(message) ? getResources().getString(messageResId) : message; // Fallback to localized string

                    new AlertDialog.Builder(DownloaderActivity.this)
                        .setOnCancelListener(oclistener)
                        .setTitle(stringResourceId("upgrade_title"))
                        .setMessage(messageText)
                        .setPositiveButton(titleResId, clickListener)
                        .setNegativeButton(negativeButtonResId, clickListener)
                        .show();
                } else {
                    // Covers a failed check and a version not listed as obsolete; in both cases
                    // startup continues to the OBB step.
                    GluHelpers.Log.d(LOG_TAG, "Check Failed or Version Is Not Obsolete");
                    finishOnCreate();
                }
            }
        }.execute(url.toString());
    }

    /**
     * Unlike the getIdentifier calls elsewhere, which pass 0 on for a missing name, this throws at
     * once when the string resource does not exist.
     */
    private int stringResourceId(final String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) {
            throw new RuntimeException("Resource string " + name + " is not found");
        }

        return id;
    }

    private PackageInfo packageInfo() {
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieve a String value from the preferences that is specific for a
     * current version of the application. The version name is looked up
     * first, then the version code, else the default value is returned.
     *
     * @param key          the key prefix of the preference, a constant
     * @param defaultValue default value
     */
    private String versionedPrefString(final String key, final String defaultValue) {
        final PackageInfo pInfo = packageInfo();
        // The version-code lookup is the default of the version-name lookup; for name "1.2" and
        // code 12 with prefix cached-msg-, it reads cached-msg-1.2, then cached-msg-12, then the
        // given default.
        return prefs.getString(key + pInfo.versionName, prefs.getString(key + pInfo.versionCode, defaultValue));
    }

    /**
     * Retrieve boolean value from the preferences that is specific for a
     * current version of the application. The version name is looked up
     * first, then the version code, else the default value is returned.
     *
     * @param key          the key prefix of the preference, a constant
     * @param defaultValue default value
     */
    private boolean versionedPrefBoolean(final String key, final boolean defaultValue) {
        final PackageInfo pInfo = packageInfo();
        return prefs.getBoolean(key + pInfo.versionName, prefs.getBoolean(key + pInfo.versionCode, defaultValue));
    }

    /**
     * Shown when a cached "enforce" rule applies; cancelling and the exit button both finish, and
     * the upgrade button opens the cached URL and then finishes, so this dialog never lets the
     * game start.
     */
    private void showEnforcingObsoleteDialog() {
        GluHelpers.Log.d(LOG_TAG, "Enforcing Obsolete");

        final DialogInterface.OnClickListener clickListener;
        final DialogInterface.OnCancelListener oclistener;

        oclistener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finish();
            }
        };

        // Define callback to handle user choices
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Start Intent for User's Choice
                    final String upgradeUrl = versionedPrefString(SHAREDPREF_CACHED_URL_VER, "http://mobile.example");
                    GluHelpers.Log.d(LOG_TAG, "Launching URL: " + upgradeUrl);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));
                    startActivity(intent);
                    GluHelpers.Log.d(LOG_TAG, "Killing Game");
                    finish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    oclistener.onCancel(dialog);
                }
            }
        };

        // The cached server message is preferred; the localized force text is used when none is
        // stored for this version.
        final String message = versionedPrefString(SHAREDPREF_CACHED_MSG_VER,
                getResources().getString(stringResourceId("upgrade_force")));

        // Show the dialog
        GluHelpers.Log.d(LOG_TAG, "Show Popup");

        new AlertDialog.Builder(DownloaderActivity.this)
            .setTitle(stringResourceId("upgrade_title"))
            .setOnCancelListener(oclistener)
            .setMessage(message)
            .setPositiveButton(stringResourceId("upgrade_button_upgrade"), clickListener)
            .setNegativeButton(stringResourceId("upgrade_button_exit"), clickListener)
            .show();
    }

    /**
     * Offers a single exit button; a click or a cancel both finish the activity, so the game
     * cannot start while the version is in maintenance.
     */
    private void showMaintenanceModeDialog() {
        final DialogInterface.OnClickListener clickListener;
        final DialogInterface.OnCancelListener oclistener;

        oclistener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finish();
            }
        };

        // Define callback to handle user choices
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                oclistener.onCancel(dialog);
            }
        };

        new AlertDialog.Builder(DownloaderActivity.this)
            .setOnCancelListener(oclistener)
            .setMessage(stringResourceId("upgrade_maintenance"))
            .setPositiveButton(stringResourceId("upgrade_button_exit"), clickListener)
            .show();
    }
}
