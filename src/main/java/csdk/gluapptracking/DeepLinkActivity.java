/*
 * Trampoline activity for deep links. It stores the incoming intent in a static field, starts the
 * app's launcher activity with the same action and data, and finishes itself.
 */
package csdk.gluapptracking;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

public class DeepLinkActivity extends Activity {
    public static Intent mDeepLinkIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the title bar
        // A public static field, so it can still be read after this activity finishes; each new
        // deep link overwrites it.
        mDeepLinkIntent = getIntent();
        // Call the Launcher Activity with Intent
        Intent mainActivity = new Intent(this, getMainActivityClass());
        if (null != getIntent()) {
            mainActivity.setAction(getIntent().getAction());
            mainActivity.setData(getIntent().getData());
        }
        startActivity(mainActivity);
        finish();
    }

    /**
     * Resolves the launcher activity class from the package's launch intent. Returns null when
     * there is no launch intent or when the lookup or class loading throws.
     */
    private Class<?> getMainActivityClass() {
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Intent launchActivity = packageManager.getLaunchIntentForPackage(packageName);
            if (null != launchActivity) {
                return Class.forName(launchActivity.getComponent().getClassName());
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
