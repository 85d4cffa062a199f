package csdk.gluiap.amazon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import csdk.gluiap.util.log.YLogger;

/**
 * Decides whether the Amazon IAP path can be used on this device and build.
 */
public class AmazonUtil {
    private static boolean sAmazonUnavailable = false;

    /**
     * Only a negative result is cached; a positive one is recomputed on every call, so the three
     * checks run again each time the store is available.
     */
    public static boolean amazonStoreAvailable(Context context, YLogger logger) {
        // A negative result is cached for the rest of the process run.
        if (sAmazonUnavailable) {
            return false;
        }

        // Check if the Amazon Appstore package is installed on the device
        boolean amazonAppStoreInstalled = false;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo("com.amazon.venezia", 0);
            amazonAppStoreInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            amazonAppStoreInstalled = false;
        }
        logger.i("AMAZON.APPSTORE", "y", amazonAppStoreInstalled);

        // Check if the app was installed by an Amazon installer package
        boolean amazonInstaller = false;
        try {
            String installerPackageName;
            PackageManager packageManager = context.getPackageManager();
            // From API 30 (R) the installer is read through getInstallSourceInfo; older releases
            // use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installerPackageName = packageManager.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
            }
            // Any installer package starting with "com.amazon" counts, not one exact name.
            if (installerPackageName != null && installerPackageName.startsWith("com.amazon")) {
                amazonInstaller = true; // presumably, but not guaranteed, installed from Amazon
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // installer unknown; treated as not installed by Amazon
        }
        logger.i("AMAZON.INSTALLER", "y", amazonInstaller);

        // Check the SDK's binaries are loadable
        boolean amazonBinaryPresent = false;
        try {
            // Checked by reflection so a build without the Amazon SDK classes reports unavailable
            // instead of failing later.
            Class.forName("com.amazon.device.iap.PurchasingService");
            amazonBinaryPresent = true;
        } catch (Exception e) {
            logger.e("AMAZON.PURCHASING.SERVICE", "e", e, "message", e.getMessage());
        }
        logger.i("AMAZON.PURCHASING.SERVICE", "y", amazonBinaryPresent);

        // Available only with the SDK present and either the Appstore or an Amazon installer
        sAmazonUnavailable = !amazonBinaryPresent || !(amazonAppStoreInstalled || amazonInstaller);
        logger.i("IS.AMAZON", "y", !sAmazonUnavailable);
        return !sAmazonUnavailable;
    }
}
