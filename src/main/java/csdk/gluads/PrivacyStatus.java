/*
 * Holds privacy flags and a user id as final fields. The constants are key names, and two of them
 * differ from the field names: teenUser uses "teen" and userID uses "userID".
 */
package csdk.gluads;

public class PrivacyStatus {
    public static final String GDPR_APPLIES = "gdprApplies";
    public static final String CCPA_APPLIES = "ccpaApplies";
    public static final String CCPA_OPT_OUT = "ccpaOptOut";
    public static final String UNDER_AGE_USER = "underAgeUser";
    public static final String TEEN_USER = "teen";
    public static final String USER_ID = "userID";
    public static final String HAS_CONSENT = "hasConsent";

    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;
    public final boolean underAgeUser;
    public final boolean teenUser;
    public final String userID;

    /**
     * The parameter userid is stored in userID. The boolean parameters follow the field order, not
     * the order of the constants.
     */
    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut, boolean underAgeUser, boolean teenUser, String userid) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
        this.underAgeUser = underAgeUser;
        this.teenUser = teenUser;
        this.userID = userid;
    }
}
