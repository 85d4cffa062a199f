/*
 * Gives the base DownloaderService its licensing public key, salt and alarm receiver class, and
 * prefers a key read from the decrypted properties over the built-in array.
 */
package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GDownloaderService extends DownloaderService {
    private static final String KEY_APP_PUBLIC_KEY = "APP_PUBLIC_KEY";
    private static final String[] BASE64_PUBLIC_KEY = new String[] {
            "BASE64_PUBLIC_KEY_PLACEHOLDER_1",
            "BASE64_PUBLIC_KEY_PLACEHOLDER_2"
    };

    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public String[] getPublicKey() {
        String key = GluHelpers.getProperty(this, KEY_APP_PUBLIC_KEY);
        // A null or empty property falls back to the two-element built-in array; a non-empty value
        // is returned as a one-element array.
        if (key != null && !key.equals("")) {
            return new String[] { key };
        } else {
            return GDownloaderService.BASE64_PUBLIC_KEY;
        }
    }

    @Override
    public byte[] getSALT() {
        // Returns the static array itself, so any change a caller makes shows up on every later
        // call.
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }

}
