package example;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import csdk.gluads.IAdvertising;
import csdk.gluads.UnityGluAdsFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.unity.UnityGluAppTrackingFactory;
import csdk.gluapptracking.unity.UnityMarshallingUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity engine's part of the start (mvn -q -Pstart test): the plug-ins' unity factories are
 * created as the game's C# side would, with a game object that receives their messages through
 * UnityPlayer.UnitySendMessage (printed by the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class StartUnity {
    @Test
    public void start() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        appTracking();
        ads();
    }

    /** App tracking through its unity factory and marshalling calls, as the C# side makes them. */
    private void appTracking() {
        IGluAppTracking tracking = new UnityGluAppTrackingFactory().createAppTracking("AppTracking", "cookingdashx",
                "{\"userID\":\"player-1\",\"csdk\":{\"gluAppTracking\":{\"disabled\":{\"configUpdate\":true},"
                        + "\"singular\":{\"apiKey\":\"key\",\"apiSecret\":\"secret\",\"sendUserID\":true},\"firebase\":{}}}}");
        UnityMarshallingUtil.logEvent(tracking, "level_up", "{\"level\":3}");
        UnityMarshallingUtil.trackRevenue(tracking, "EUR", 1.99, "{\"shop\":\"main\"}");
        UnityMarshallingUtil.setGlobalProperty(tracking, "tier", "gold", true);
        UnityMarshallingUtil.setCustomProperties(tracking,
                "{\"gdprApplies\":true,\"underAgeUser\":false,\"teen\":false,\"eaTargetedMarketing\":true}");
        tracking.destroy();
    }

    /** Ads through their unity factory: privacy, then an interstitial; events reach the "Ads" game object. */
    private void ads() {
        IAdvertising ads = new UnityGluAdsFactory().createAdvertising("Ads", "",
                "{\"csdk\":{\"gluAds\":{\"ironSource\":{\"appKey\":\"is-key\",\"interstitialAdUnitId\":\"int-unit\"}}}}");
        Map<String, Object> privacy = new HashMap<>();
        for (String flag : Arrays.asList("gdprApplies", "hasConsent", "ccpaApplies", "ccpaOptOut", "underAgeUser", "teen")) {
            privacy.put(flag, flag.equals("hasConsent"));
        }
        ads.setCustomProperties(privacy);
        shadowOf(Looper.getMainLooper()).idle();
        ads.load("interstitial", "levelEnd", null);
        shadowOf(Looper.getMainLooper()).idle();
        ads.show("interstitial", "levelEnd", null);
        shadowOf(Looper.getMainLooper()).idle();
        ads.destroy();
    }
}
