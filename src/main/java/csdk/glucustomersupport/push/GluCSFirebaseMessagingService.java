/*
 * Firebase messaging entry point that sets up the Helpshift integration when the service is
 * created. It passes pushes whose "origin" is "helpshift" to Helpshift, then offers every received
 * message to an optional marketing handler found by reflection. Token refreshes are ignored here.
 */
package csdk.glucustomersupport.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import csdk.glucustomersupport.impl.GluHelpshift;

import java.lang.reflect.Method;
import java.util.Map;

public class GluCSFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String refreshedToken) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GluHelpshift.internal_Install(getApplication());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Guards against a null message before reading its data.
        if (message == null)
            return;

        Map<String, String> data = message.getData();

        // GluCS
        String origin = data.get("origin");
        // A Helpshift push is not consumed here; it still falls through to the marketing hook
        // below.
        if (origin != null && origin.equals("helpshift")) {
            Helpshift.handlePush(data);
        }

        // Marketing
        try {
            // Looked up by name so this service works whether or not the marketing module is
            // present; a missing class or method is only logged.
            Class<?> cls = Class.forName("csdk.glumarketing.GluMKTFirebaseMessagingService");
            Method handleMessageMethod =
                    cls.getMethod("handleMessage", Context.class, RemoteMessage.class);
            // Invoked with a null receiver, so handleMessage must be static and take (Context,
            // RemoteMessage).
            handleMessageMethod.invoke(null, this, message);
        } catch (ClassNotFoundException e) {
            Log.e("CS", "GluMKTFirebaseMessagingService not found");
        } catch (NoSuchMethodException e) {
            Log.e("CS", "handleMessage not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
