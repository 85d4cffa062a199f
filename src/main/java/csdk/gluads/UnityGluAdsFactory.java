package csdk.gluads;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * Creates advertising instances for Unity game engine using {@link GluAdsFactory}.
 */
public class UnityGluAdsFactory {
    /**
     * Creates advertising instance for Unity game engine.
     *
     * @param unityGameObject Unity game object name that will receive events of this advertising instance.
     * @param placements Placement names; an empty value is passed on as {@code null}.
     * @param extraJson Placement custom extra key-value object.
     * @return Advertising instance.
     */
    public IAdvertising createAdvertising(String unityGameObject, String placements, String extraJson) {
        // Resolved on every call rather than captured once, so the current Unity activity is used
        // each time; a missing activity raises an Error, not an Exception.
        Callable callable = new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                final Activity activity = UnityPlayer.currentActivity;
                if (activity == null) {
                    throw new Error("Current activity is null.");
                }
                return activity;
            }
        };
        Map<String, Object> extra = null;
        // Null or empty JSON gives null extra; malformed JSON is rethrown through Common.propagate
        // instead of being ignored.
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                extra = JsonUtil.parseJsonObject(extraJson);
            } catch (JSONException e) {
                throw Common.propagate(e);
            }
        }
        GluAdsFactory factory = new GluAdsFactory();
        // Listener is attached after creation, so events raised during construction are not
        // forwarded to Unity.
        IAdvertising advertising = factory.createAdvertising(callable, Common.emptyToNull(placements), extra);
        advertising.setAdvertisingListener(new UnityAdvertisingListener(unityGameObject));
        return advertising;
    }

    /**
     * Forwards each callback to the named Unity game object as a JSON string via UnitySendMessage;
     * method names must match receivers on the Unity side.
     */
    private static class UnityAdvertisingListener implements IAdvertisingListener {
        private final String gameObject;

        private UnityAdvertisingListener(String gameObject) {
            this.gameObject = gameObject;
        }

        @Override
        public void onCustomActionReceived(CustomAction action) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidAdvertisingOnCustomActionReceived", JsonUtil.toJson(action));
        }

        @Override
        public void onPlacementEvent(PlacementEvent e) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidAdvertisingOnPlacementEvent", JsonUtil.toJson(e));
        }

        @Override
        public void onRewardReceived(Reward r) {
            UnityPlayer.UnitySendMessage(gameObject, "AndroidAdvertisingOnRewardReceived", JsonUtil.toJson(r));
        }
    }
}
