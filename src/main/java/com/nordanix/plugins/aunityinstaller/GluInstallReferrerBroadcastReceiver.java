/*
 * Fans one received broadcast out to other receivers that are named in the app's manifest
 * meta-data. getInstallReferrers gathers the string values of the meta-data keys that start with
 * INSTALL_REFERRER_PREFIX. onReceive loads each named class, and callReceiver builds it with its
 * public no-argument constructor and hands it the same context and intent. Constructor failures
 * are wrapped in ConstructorException, so the loop logs them and moves on to the next class.
 */
package com.nordanix.plugins.aunityinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

public class GluInstallReferrerBroadcastReceiver extends BroadcastReceiver {

  /**
   * Only the value of a matching key is used, as a class name; the rest of the key after the
   * prefix is never read.
   */
  public static final String INSTALL_REFERRER_PREFIX = "com.nordanix.plugins.installreferrer.";

  @Override
  public void onReceive(Context context, Intent intent) {
    for (String installReferrer : getInstallReferrers(context)) {
      Class<?> clazz;
      try {
        clazz = Class.forName(installReferrer);
      } catch (ClassNotFoundException e) {
        // A class that cannot be loaded is skipped without logging.
        continue;
      }

      try {
        callReceiver(clazz, context, intent);
      } catch (ConstructorException e) {
        logError(String.format("Failed to instantiate %s", installReferrer), e);
      }
    }
  }

  private static class ConstructorException extends Exception {
    public ConstructorException(String s, Throwable throwable) {
      super(s, throwable);
    }
  }

  private void logError(String string) {
      Log.e(getClass().getName(), string);
  }

  private void logError(String s, Throwable throwable) {
      logError(s);
  }

  private Set<String> getInstallReferrers(Context context) {
    // A set, so two keys that name the same class dispatch it once; a HashSet has no defined
    // order, so receivers run in no fixed sequence.
    Set<String> installReferrers = new HashSet<String>();

    ApplicationInfo applicationInfo;
    try {
      applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
          PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      String failedToFindAppInfo = String.format("Failed to find package name: %s",
          context.getPackageName());

      logError(failedToFindAppInfo, e);
      // Rethrown unchecked, so if the app's own package cannot be found, onReceive stops before
      // any receiver runs.
      throw new IllegalStateException(failedToFindAppInfo, e);
    }

    Bundle data = applicationInfo.metaData;
    for (String key : data.keySet()) {
      if (key.startsWith(INSTALL_REFERRER_PREFIX)) {
        installReferrers.add(data.getString(key));
      }
    }

    return installReferrers;
  }

  private void callReceiver(Class<?> clazz, Context context, Intent intent)
      throws ConstructorException {
    BroadcastReceiver broadcastReceiver;
    try {
      // The class needs a public no-argument constructor and must extend BroadcastReceiver; only
      // the four reflective failures below become ConstructorException, and a failed cast is not
      // among them.
      broadcastReceiver = (BroadcastReceiver) clazz.getConstructor().newInstance();
    } catch (NoSuchMethodException e) {
      throw new ConstructorException(String.format("%s's ctor is not found", clazz.getName()), e);
    } catch (InvocationTargetException e) {
      throw new ConstructorException(String.format("%s's ctor failed", clazz.getName()), e);
    } catch (InstantiationException e) {
      throw new ConstructorException(String.format("%s's ctor failed", clazz.getName()), e);
    } catch (IllegalAccessException e) {
      throw new ConstructorException(String.format("%s's ctor failed", clazz.getName()), e);
    }

    // Runs synchronously on the caller's thread, before the next class in the set is loaded.
    broadcastReceiver.onReceive(context, intent);
  }
}
