package csdk.gluapptracking;

/**
 * Constant values & Strings
 */
public class Consts {
    // <editor-fold desc="Supported SDKs">
    public static final String SDK_GLU_APPTRACKING = "gluAppTracking";
    /**
     * Identifiers for the SDKs that app tracking supports.
     */
    public static final String SDK_SINGULAR = "singular";
    public static final String SDK_FORWARD_PUSH_TOKEN = "forwardPushToken";
    public static final String SDK_FIREBASE = "firebase";
    // </editor-fold>

    // <editor-fold desc="Supported Push Providers">
    public static final String GOOGLE_CLOUD_MESSAGING = "gcm";
    /**
     * Identifiers for the push providers that app tracking supports.
     */
    public static final String FIREBASE_CLOUD_MESSAGING = "fcm";
    // </editor-fold>
}
