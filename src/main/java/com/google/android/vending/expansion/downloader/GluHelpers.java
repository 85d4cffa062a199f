/*
 * Gates logging behind a static DEBUG flag and loads a Properties table once by AES/CBC-decrypting
 * a raw resource, keeping it in a static field for later lookups. The nested Log class mirrors
 * android.util.Log, but every method adds the prefix "AUnityInstaller - " to the tag. When DEBUG
 * is off, those methods log nothing and return -1, or false for isLoggable. getProperty needs a
 * Context whose resources hold raw/properties; only the first call decrypts.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GluHelpers {
    /**
     * Defaults to false, so nothing is logged until some caller sets it; getProperty's failure
     * path also reads it.
     */
    public static boolean DEBUG;
    public static boolean TRUE_DEBUG;

    private static Properties properties = null;

    public static class Log {
        public static final int VERBOSE = android.util.Log.VERBOSE;
        public static final int ASSERT = android.util.Log.ASSERT;

        public static int println(int priority, String tag, String msg) {
            if (!DEBUG)
                return -1;

            return android.util.Log.println(priority, "AUnityInstaller - " + tag, msg);
        }

        public static int e(String tag, String msg) {
            if (!DEBUG)
                return -1;

            return android.util.Log.e("AUnityInstaller - " + tag, msg);
        }

        public static int e(String tag, String msg, Throwable tr) {
            if (!DEBUG)
                return -1;

            return android.util.Log.e("AUnityInstaller - " + tag, msg, tr);
        }

        public static int i(String tag, String msg) {
            if (!DEBUG)
                return -1;

            return android.util.Log.i("AUnityInstaller - " + tag, msg);
        }

        public static boolean isLoggable(String tag, int level) {
            if (!DEBUG)
                return false;

            return android.util.Log.isLoggable("AUnityInstaller - " + tag, level);
        }

        public static int d(String tag, String msg) {
            if (!DEBUG)
                return -1;

            return android.util.Log.d("AUnityInstaller - " + tag, msg);
        }

        public static int v(String tag, String msg) {
            if (!DEBUG)
                return -1;

            return android.util.Log.v("AUnityInstaller - " + tag, msg);
        }

        public static int w(String tag, String msg) {
            if (!DEBUG)
                return -1;

            return android.util.Log.w("AUnityInstaller - " + tag, msg);
        }

        public static int w(String tag, String msg, Throwable tr) {
            if (!DEBUG)
                return -1;

            return android.util.Log.w("AUnityInstaller - " + tag, msg, tr);
        }
    }

    /**
     * Decrypts the raw/properties resource on first use and returns the value stored under the given key.
     */
    public static String getProperty(Context context, String key) {
        if (properties == null) {
            // Assigned before the try, so after a failed decrypt the cache holds an empty or
            // partly filled table; later calls then return null for missing keys and never retry
            // the load.
            properties = new Properties();

            try {
                final byte[] INITIALIZATION_VECTOR = new byte[] { -5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 };
                final byte[] TEAK_SEED = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

                // The stream is decrypted through CipherInputStream, which strips the PKCS5
                // padding at the last block, so Properties.load sees plain text.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec newKey = new SecretKeySpec(TEAK_SEED, "AES");
                IvParameterSpec iv2 = new IvParameterSpec(INITIALIZATION_VECTOR);
                cipher.init(Cipher.DECRYPT_MODE, newKey, iv2);

                // getIdentifier looks up the resource by name at run time and returns 0 when
                // raw/properties is absent; openRawResource then throws, which reaches the catch
                // below.
                InputStream in_s = context.getResources().openRawResource(context.getResources().getIdentifier("raw/properties", null, context.getPackageName()));

                CipherInputStream cipherInputStream = new CipherInputStream(in_s, cipher);

                properties.load(cipherInputStream);
            } catch (Exception e) {
                // Any failure, whether a missing resource, padding, cipher or I/O error, ends as
                // this one log line and shows only when DEBUG is set.
                Log.e("LVLDL", "Failed to load properties");
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        return properties.getProperty(key);
    }

    public static File getObbDir(Context context) {
        return context.getObbDir();
    }
}
