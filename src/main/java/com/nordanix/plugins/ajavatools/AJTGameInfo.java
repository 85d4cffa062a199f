/*
 * Reports the running app's package name, version and storage paths as strings. The constructor
 * keeps the application context, turns the settings map into a string through StoragePaths, and
 * looks up the app's own PackageInfo once, so later version queries read that snapshot. The path
 * getters ask StoragePaths for a File and return its path, or null where the APK, external-files
 * or OBB lookup gives none.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.config.CoreUtils;
import com.config.StoragePaths;

import java.io.File;
import java.util.Map;

public class AJTGameInfo {

    private final Context appContext;
    private final String settings;
    private final PackageInfo packageInfo;

    public AJTGameInfo(final Context applicationContext, final Map<String, Object> settings) {
        // Holding the application context rather than whatever context was passed keeps this
        // object from pinning an activity.
        appContext = applicationContext.getApplicationContext();
        this.settings = StoragePaths.parseSettings(settings);
        try {
            // The app looks up its own package, so NameNotFoundException is a checked exception
            // that is rethrown as the result of CoreUtils.wrapException.
            packageInfo = appContext.getPackageManager().getPackageInfo(getPackageName(),  0);
        } catch (PackageManager.NameNotFoundException e) {
            throw CoreUtils.wrapException(e);
        }
    }

    public String getApkPath() {
        File apkPath = StoragePaths.getApkFile(appContext);
        return apkPath != null ? apkPath.getAbsolutePath() : null;
    }

    public String getExternalFilesPath() {
        File externalFiles = StoragePaths.getExternalFilesDir(appContext);
        return externalFiles != null ? externalFiles.getPath() : null;
    }

    public String getFilesPath() {
        File internalFiles = StoragePaths.getFilesDir(appContext);
        return internalFiles.getPath();
    }

    public String getObbPath(final String md5sum) {
        File obbPath = StoragePaths.getObbFile(appContext, settings);
        return obbPath != null ? obbPath.getAbsolutePath() : null;
    }

    public String getPackageName() {
        return appContext.getPackageName();
    }

    public int getVersionCode() {
        // Read from the snapshot taken in the constructor, not fetched again from the package
        // manager.
        return packageInfo.versionCode;
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

}
