/*
 * Checks that a push delivered to GluCSFirebaseMessagingService reaches Helpshift in a process
 * where Helpshift is not installed. A plug-in is created and destroyed first, so its Helpshift
 * settings exist for later use. Helpshift is then marked uninstalled, and two messaging events go
 * to the service that the manifest registers for the Firebase messaging action.
 */
package csdk.glucustomersupport.push;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.helpshift.Helpshift;

import csdk.glucustomersupport.GluFactory;
import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GluCSFirebaseMessagingServiceTest {

    private static void deliver(Intent message) {
        // Each call builds a fresh service and runs one start command, as happens for each
        // incoming message.
        Robolectric.buildService(GluCSFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void helpshiftPushesReachHelpshiftInstalledFromTheCachedSettings() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IGluCustomerSupport support = new GluFactory().createCustomerSupport(() -> activity, null, JsonUtil.parseJsonObject(
                "{'csdk':{'gluCustomerSupport':{'disabled':{'configUpdate':true},'helpshift':{'appID':'app-1','domainName':'support.example'}}}}"));
        support.destroy();
        // The push arrives in a process where Helpshift is not installed yet.
        Helpshift.installed = false;
        Helpshift.sent.clear();

        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The service is resolved from the package manager, so the test relies on the manifest
        // entry for this action.
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(message, 0);
        message.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
        deliver(new Intent(message).putExtra("origin", "helpshift").putExtra("message", "Reply from support"));
        deliver(new Intent(message).putExtra("origin", "marketing"));

        // Only the push with origin "helpshift" gets through: Helpshift is installed from the
        // app-1 settings and then handles it. The marketing push adds nothing.
        assertEquals(Arrays.asList("install:app-1:support.example", "handlePush:helpshift"), Helpshift.sent);
    }
}
