/*
 * Shared base for the customer-support implementations: the constructor resolves the host Activity
 * once and reads the debug flag and ascending LTV thresholds from the config map, and init and
 * destroy pass lifecycle events to the optional event handler. Subclasses call getMetadata to turn
 * caller metadata and tags into an outgoing pair. The first part is a metadata map filled with
 * stored identity values. The second is a lowercase tag set holding a store tag and, when an ltv
 * is given, a "tierN" tag. Computing that tier also updates the tier field, which then keeps the
 * last computed tier.
 */
package csdk.glucustomersupport.impl;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.util.ConfigUtil;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.StringStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class GluImplBase implements IGluCustomerSupport {
    protected GluEventHandler mEventHandler;
    protected IGluCustomerSupportListener mListener;
    protected String mUserID;
    protected String mUserEmail;
    protected String mUserName;
    protected Activity mActivity;
    protected boolean mIsDebug;
    protected int tier;

    //
    // Config
    //
    private List<Object> ltvTiers;

    //
    // Utils
    //
    private String mLogName;

    /**
     * The activity provider is called only here, so getStore later works with the Activity
     * captured at construction.
     */
    protected GluImplBase(Callable<Activity> activityProvider, Map<String, Object> config, String logName) {
        //
        // Activity
        //
        mActivity = GluUtil.call(activityProvider);

        //
        // Config
        //
        mIsDebug = ConfigUtil.getBoolean(config, "csdk.gluCustomerSupport.debug.all", false);

        mLogName = logName;
        // Entries are cast to Number in updateTags and scanned in order, so a configured list must
        // hold ascending numbers.
        ltvTiers = ConfigUtil.getList(config, "csdk.gluCustomerSupport.ltvTiers", Arrays.<Object>asList(0.01D, 50.0D, 100.0D, 500.0D, 2000.0D, 10000.0D, 25000.0D, 50000.0D));

        // Stays 0 until a call to getMetadata carries a usable ltv.
        tier = 0;
    }

    @Override
    public void init(GluEventHandler eventHandler) {
        mEventHandler = eventHandler;

        // A null handler is accepted; the version string is reported to the handler once it is
        // present.
        if (eventHandler != null)
            eventHandler.onInit("3.6.1-a01e119");
    }

    @Override
    public void destroy() {
        log("m", "destroy");

        if (mEventHandler != null)
            mEventHandler.onDestroy();

        StringStore.destroy();
    }


    @Override
    public void setListener(IGluCustomerSupportListener listener) {
        mListener = listener;
    }

    @Override
    public void close() {
        log("m", "close");
    }

    protected void log(Object... values) {
        GluUtil.log(mIsDebug, mLogName, values);
    }

    /**
     * Explicit tags win; only when tags is null are they read from the "hs-tags" entry. A non-null
     * metadata map is modified in place and returned as the first element.
     */
    protected Pair<Map<String, Object>, Set<String>> getMetadata(Map<String, Object> metadata, List<Object> tags) {
        if (tags == null)
            tags = metadata == null ? null : toList(metadata.get("hs-tags"));

        // Only Double or Long values count, so an Integer ltv yields null and no tier tag.
        final Double ltv = metadata == null ? null : toDouble(metadata.get("ltv"));

        final Set<String> strings = updateTags(tags, ltv);
        final Map<String, Object> map = updateMetadata(metadata);
        return Pair.create(map, strings);
    }

    /**
     * Caller values under these keys are overwritten by the stored identity values and the user
     * fields.
     */
    private Map<String, Object> updateMetadata(Map<String, Object> metadata) {
        if (metadata == null)
            metadata = new HashMap<String, Object>();

        metadata.put("analytics_id", StringStore.get(StringStore.Key.ANALYTICS_ID));
        metadata.put("player_id", mUserID);
        metadata.put("user_name", mUserName);
        metadata.put("country_code", StringStore.get(StringStore.Key.LOCATION_ISO_CODE));
        metadata.put("identity_pin", StringStore.get(StringStore.Key.IDENTITY_PIN));
        metadata.put("under_age_user", StringStore.get(StringStore.Key.UNDER_AGE_USER));
        // Tags travel only in the returned set, not as a metadata entry.
        metadata.remove("hs-tags");

        // A missing ltv is only logged; updateTags then adds no tier tag.
        if (!metadata.containsKey("ltv"))
            log("m", "ltv is missing");
        return metadata;
    }

    /**
     * Non-string tags are dropped, and lowercasing collapses case variants into one entry through
     * the set.
     */
    private Set<String> updateTags(List<Object> tags, Double ltv) {
        final Set<String> set = new HashSet<String>();
        if (tags != null)
            for (final Object tag : tags) {
                final String string = toString(tag);
                if (string != null)
                    set.add(string.toLowerCase());
            }

        // A caller tag such as "Amazon" becomes "amazon" and suppresses the installer lookup.
        if (!set.contains("google") && !set.contains("amazon"))
            set.add(getStore());

        if (ltv != null) {
            int i = 0;
            // Example: ltv 120 stops at 500.0 (index 4), giving "tier4".
            for (; i < ltvTiers.size(); i++)
                if (ltv < ((Number) ltvTiers.get(i)).doubleValue())
                    break;

            // With the default eight thresholds, ltv 0 gives "tier0" and ltv 60000 runs past the
            // end, giving "tier8".
            set.add("tier" + i);
            tier = i;
        }
        return set;
    }

    // type converters

    protected Boolean toBoolean(Object value) {
        // Only Boolean values or the exact strings "true"/"false" convert; "TRUE" or any other
        // value gives null.
        return value instanceof Boolean
            ? (Boolean) value
            : "true".equals(value)
                ? Boolean.TRUE
                : "false".equals(value)
                    ? Boolean.FALSE
                    : null;
    }

    protected String toString(Object value) {
        return value instanceof String
            ? (String)value
            : null;
    }

    protected Integer toInteger(Object value) {
        return value instanceof Integer
            ? (Integer)value
            : null;
    }

    /**
     * Long is widened to double; Integer, Float and strings give null.
     */
    protected Double toDouble(Object value) {
        return value instanceof Double
            ? (Double)value
            : value instanceof Long
                ? ((Long)value).doubleValue()
                : null;
    }

    /**
     * The cast is unchecked, so element types are not verified.
     */
    protected List<Object> toList(Object value) {
        return value instanceof List
            ? (List<Object>)value
            : null;
    }

    // store
    protected String getStore() {
        final PackageManager packageManager = mActivity.getPackageManager();
        try {
            final ApplicationInfo info = packageManager.getApplicationInfo(mActivity.getPackageName(), 0);

            // From API 30 the install-source API is used because getInstallerPackageName is
            // deprecated there.
            final String installer = Build.VERSION.SDK_INT >= 30
                    ? packageManager.getInstallSourceInfo(info.packageName).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(info.packageName);

            // Any installer other than the Amazon store, including null, counts as "google".
            return "com.amazon.venezia".equals(installer)
                    ? "amazon"
                    : "google";
        }
        catch (Exception e) {
            log("Exception", e);
            // Lookup failures fall back to "google" so a store tag is still produced.
            return "google";
        }
    }
}
