/*
 * Estimates the physical size of the device's default display and classifies the device as a
 * tablet from its diagonal. Display metrics come through one static getter fixed at class load,
 * which finds the default display via DisplayManager and reads its real metrics. Pixel counts are
 * divided by the dpi of each axis to give inches, and the diagonal of those inches is compared
 * with a fixed threshold.
 */
package csdk.gluads.util;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Device utilities:
 * <li>defaults for {@code Display} and {@code DisplayMetrics};
 * <li>physical size calculations;
 * <li>tablet detection.
 */
public class DeviceUtil {
    public static boolean isTablet(Context context) {
        PointF deviceSize = defaultDisplayPhysicalSizeInInches(context);

        return isTablet(deviceSize.x, deviceSize.y);
    }

    /**
     * The diagonal is the Pythagorean length in inches and the threshold is inclusive. For
     * example, 3.0 by 6.0 gives about 6.71 and is not a tablet, while 4.0 by 6.0 gives about 7.21
     * and is.
     */
    public static boolean isTablet(float width, float height) {
        double diagonal = Math.sqrt(width * width + height * height);
        return diagonal >= 6.9;
    }

    public static PointF defaultDisplayPhysicalSizeInInches(Context context) {
        return physicalSizeInInches(sDMGetter.defaultDisplayMetrics(context));
    }

    /**
     * Each axis uses its own dpi; for example, 1080 pixels at 400 xdpi gives 2.7 inches. A dpi of
     * zero yields an infinite or NaN float rather than an exception.
     */
    public static PointF physicalSizeInInches(DisplayMetrics dm) {
        float width = dm.widthPixels / dm.xdpi;
        float height = dm.heightPixels / dm.ydpi;

        return new PointF(width, height);
    }

    /**
     * Created once during class initialisation and shared by every call; it is always the
     * DisplayManager-based getter.
     */
    private static final IDefaultDisplayMetricsGetter sDMGetter = defaultDisplayMetricsGetter();

    private static IDefaultDisplayMetricsGetter defaultDisplayMetricsGetter() {
        return new API17_DefaultDisplayMetricsGetter();
    }

    private interface IDefaultDisplayMetricsGetter {
        DisplayMetrics defaultDisplayMetrics(Context context);
    }

    private static class API17_DefaultDisplayMetricsGetter
            implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API17.realDisplayMetrics(API17.defaultDisplay(context));
        }
    }

    private static class API1_DefaultDisplayMetricsGetter
            implements IDefaultDisplayMetricsGetter {
        @Override
        public DisplayMetrics defaultDisplayMetrics(Context context) {
            return API1.realDisplayMetrics(API1.defaultDisplay(context));
        }
    }

    /**
     * getRealMetrics reports the full size of the display, including areas that getMetrics, used
     * by API1, may leave out.
     */
    public static class API17 {
        public static Display defaultDisplay(Context context) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            return dm.getDisplay(Display.DEFAULT_DISPLAY);
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            return displayMetrics;
        }
    }

    /**
     * Reaches the display through WindowManager.getDefaultDisplay and fills metrics with
     * getMetrics.
     */
    public static class API1 {
        public static Display defaultDisplay(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay();
        }

        public static DisplayMetrics realDisplayMetrics(Display display) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            return displayMetrics;
        }
    }
}
