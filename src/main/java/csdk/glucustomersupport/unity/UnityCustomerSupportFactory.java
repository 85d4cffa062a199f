/*
 * Builds a customer-support instance for Unity. The Activity is supplied lazily through a Callable
 * reading UnityPlayer.currentActivity, and the config JSON is parsed into a map. GluFactory
 * creates the instance, which is given a listener that forwards each event as JSON to a named
 * Unity GameObject through UnitySendMessage.
 */
package csdk.glucustomersupport.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import csdk.glucustomersupport.GluCustomerSupportSessionEndedEvent;
import csdk.glucustomersupport.GluCustomerSupportSessionStartedEvent;
import csdk.glucustomersupport.GluFactory;
import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.NotificationCountEvent;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class UnityCustomerSupportFactory {
  public IGluCustomerSupport createCustomerSupport(String listener, String token, final String configJson) {
    // Reads the current activity only when called, and fails with an Error if Unity has none at
    // that moment.
    Callable<Activity> activity = new Callable<Activity>() {
      @Override
      public Activity call() throws Exception {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
          throw new Error("Current activity is null.");

        return activity;
      }
    };

    Map<String, Object> config;
    // Null or empty JSON means a null config; a parse failure is rethrown through
    // GluUtil.propagate.
    if (!TextUtils.isEmpty(configJson))
      try { config = JsonUtil.parseJsonObject(configJson); }
      catch (JSONException e) { throw GluUtil.propagate(e); }
    else
      config = null;

    GluFactory factory = new GluFactory();
    // An empty token is passed on as null.
    IGluCustomerSupport result = factory.createCustomerSupport(activity, GluUtil.emptyToNull(token), config);
    result.setListener(new UnityCustomerSupportListener(listener));

    return result;
  }

  /**
   * Each callback sends to a fixed method name on the GameObject, so the Unity-side script must
   * define these exact names.
   */
  private static class UnityCustomerSupportListener implements IGluCustomerSupportListener {
    private final String gameObject;

    public UnityCustomerSupportListener(String gameObject) {
      this.gameObject = gameObject;
    }

    @Override
    public void onQueryNotificationCount(NotificationCountEvent event) {
      UnityPlayer.UnitySendMessage(gameObject, "AndroidCustomerSupportOnQueryNotificationCount", JsonUtil.toJson(event));
    }

    @Override
    public void onHelpshiftSessionStarted(GluCustomerSupportSessionStartedEvent event) {
      UnityPlayer.UnitySendMessage(gameObject, "AndroidCustomerSupportOnHelpshiftSessionStarted", JsonUtil.toJson(event));
    }

    @Override
    public void onHelpshiftSessionEnded(GluCustomerSupportSessionEndedEvent event) {
      UnityPlayer.UnitySendMessage(gameObject, "AndroidCustomerSupportOnHelpshiftSessionEnded", JsonUtil.toJson(event));
    }
  }
}
