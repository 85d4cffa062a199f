/*
 * Immutable set of four privacy flags, such as whether GDPR applies and whether the user is under
 * age, passed as one value to internal_updatePrivacyStatus.
 */
package csdk.gluapptracking;

/**
 * A class for defining privacy status
 */
public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean underAgeUser;
    public final boolean teen;
    public final boolean eaTargetedMarketing;

    public PrivacyStatus(boolean gdprApplies, boolean underAgeUser, boolean teen, boolean eaTargetedMarketing) {
        this.gdprApplies = gdprApplies;
        this.underAgeUser = underAgeUser;
        this.teen = teen;
        this.eaTargetedMarketing = eaTargetedMarketing;
    }
}
