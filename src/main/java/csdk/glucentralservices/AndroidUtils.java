/*
 * Reads two device identifiers: the Android ID from the system settings store, and the advertising
 * ID with its tracking flag from Google Play services. When that lookup throws or its classes are
 * missing at runtime, the advertising data is null.
 */
package csdk.glucentralservices;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AndroidUtils {
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAdvertisingID(Context context) {
        AdInfo info = getAdInfo(context);
        return info != null ? info.id : null;
    }

    public static AdInfo getAdInfo(Context context) {
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The flag is the inverse of the limit-ad-tracking setting, so a user who limits
            // tracking yields adTrackingEnabled false.
            return new AdInfo(info.getId(), !info.isLimitAdTrackingEnabled());
        } catch (Exception | NoClassDefFoundError ignored) {
            // if Google Play services is not present then the Android library may not be present.
            return null;
        }
    }

    public static class AdInfo {
        public final String id;
        public final boolean adTrackingEnabled;

        public AdInfo(String id, boolean adTrackingEnabled) {
            this.id = id;
            this.adTrackingEnabled = adTrackingEnabled;
        }
    }
}
