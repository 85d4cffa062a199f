/*
 * Builds an IGluAppTracking for a Unity game and routes its deep link events back to a named Unity
 * GameObject. createAppTracking parses the optional JSON config and passes it, with the current
 * Unity activity, to GluAppTrackingFactory. It then attaches a listener that serializes each
 * DeepLinkEvent to JSON and delivers it through UnityPlayer.UnitySendMessage.
 */
package csdk.gluapptracking.unity;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.gluapptracking.DeepLinkEvent;
import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;

/**
 * Unity specific adapter to create an instance of GluAppTracking on Android
 */
public class UnityGluAppTrackingFactory {

    public IGluAppTracking createAppTracking(String callbackGameObject, String appId, String configJson) {
        Map<String, Object> config = null;
        // A null or empty configJson leaves config null rather than an empty map. Malformed JSON
        // is rethrown as an unchecked exception through Common.propagate.
        if (!TextUtils.isEmpty(configJson)) {
            try {
                config = JsonUtil.parseJsonObject(configJson);
            } catch (JSONException e) {
                throw Common.propagate(e);
            }
        }
        IGluAppTracking appTracking = new GluAppTrackingFactory(UnityPlayer.currentActivity).createAppTracking(appId, config);
        appTracking.setAppTrackingListener(new UnityAppTrackingListener(callbackGameObject));
        return appTracking;
    }

    private static class UnityAppTrackingListener implements IAppTrackingListener {
        private final String gameObject;

        private UnityAppTrackingListener(String gameObject) {
            this.gameObject = gameObject;
        }

        @Override
        public void onDeepLinkEvent(DeepLinkEvent e) {
            // The receiving Unity object must define a method with exactly this name to get the
            // event JSON.
            UnityPlayer.UnitySendMessage(gameObject, "AndroidAppTrackingOnDeepLinkEvent", JsonUtil.toJson(e));
        }
    }
}
