/*
 * Checks under Robolectric that AndroidUtils reads the Android ID from secure settings, and that
 * the advertising info carries an id and a tracking flag that turns false once the limitAdTracking
 * preference is set.
 */
package csdk.glucentralservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    @Test
    public void readsDeviceIds() {
        Application context = RuntimeEnvironment.getApplication();
        // The ID is written into secure settings first, so the read must return that exact value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        assertEquals("android-1", AndroidUtils.getAndroidID(context));

        AndroidUtils.AdInfo info = AndroidUtils.getAdInfo(context);
        assertNotNull(info.id);
        assertTrue(info.adTrackingEnabled);
        // getAdvertisingID returns the same id as getAdInfo.
        assertEquals(info.id, AndroidUtils.getAdvertisingID(context));

        // the user limits ad tracking: the flag turns
        context.getSharedPreferences("advertising_id_stand_in", Context.MODE_PRIVATE).edit()
                .putBoolean("limitAdTracking", true).commit();
        assertFalse(AndroidUtils.getAdInfo(context).adTrackingEnabled);
    }
}
