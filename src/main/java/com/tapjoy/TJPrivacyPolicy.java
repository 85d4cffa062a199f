package com.tapjoy;

import android.content.Context;

import java.util.Objects;

/**
 * The {@code TJPrivacyPolicy} provides the ability for developers to communicate the privacy choices
 * from their legal policy to Tapjoy SDK, which in turn treats the user's data according to their choices.
 */
public class TJPrivacyPolicy {

    /**
     * Public and unsynchronized, so the lazy getter can build two instances if called from two
     * threads at once.
     */
    public static TJPrivacyPolicy instance;
    public Context context;
    public TJStatus subjectToGDPR = null;
    public TJStatus userConsent = null;
    public TJStatus belowConsentAge = null;
    public String usPrivacy = null;

    // Singleton instance getter
    public static TJPrivacyPolicy getInstance() {
        if (instance == null) {
            instance = new TJPrivacyPolicy();
        }

        return instance;
    }

    // Loads the locally stored preferences and writes the current values back
    public final synchronized void syncWithStorage(Context ctx) {

        // Initialize if not done yet
        if (ctx != null && this.context == null) {
            // The first non-null context is kept; later calls cannot replace it.
            this.context = ctx;
        }

        TJPrivacyPolicy tjPrivacyPolicy = TJPrivacyPolicy.getInstance();

        if (tjPrivacyPolicy.context != null) {
            // Fetch from Storage

            TJKeyValueStorage tjStorage = new TJKeyValueStorage(tjPrivacyPolicy.context, "tjcPrefrences");

            // gdrp subject to
            if (tjPrivacyPolicy.subjectToGDPR == null && tjStorage.contains("gdpr")) {
                // Older storage holds a Boolean, newer holds the int value of TJStatus; any other
                // stored type leaves the field null.
                if (tjStorage.getValueType("gdpr") == Boolean.class) {
                    // local storage has Boolean
                    // convert Boolean to TJStatus
                    tjPrivacyPolicy.subjectToGDPR = tjStorage.getBoolean("gdpr", false)
                            ? TJStatus.TRUE : TJStatus.FALSE;
                } else if (tjStorage.getValueType("gdpr") == Integer.class) {
                    // default storage has int
                    // convert int to TJStatus
                    tjPrivacyPolicy.subjectToGDPR =
                            TJStatus.valueOf(tjStorage.getInt("gdpr", TJStatus.UNKNOWN.getValue()));
                }
            }

            // gdpr consent
            if (tjPrivacyPolicy.userConsent == null && tjStorage.contains("cgdpr")) {
                // Older storage holds a string where only "1" counts as consent; any other string
                // becomes FALSE.
                if (tjStorage.getValueType("cgdpr") == String.class) {
                    // local storage has string
                    // convert string to TJStatus
                    tjPrivacyPolicy.userConsent = Objects.equals(tjStorage.getString("cgdpr", ""), "1")
                            ? TJStatus.TRUE : TJStatus.FALSE;
                } else if (tjStorage.getValueType("cgdpr") == Integer.class) {
                    // default storage has integer
                    // convert integer to TJStatus
                    tjPrivacyPolicy.userConsent =
                            TJStatus.valueOf(tjStorage.getInt("cgdpr", TJStatus.UNKNOWN.getValue()));
                }
            }

            // consent age
            if (tjPrivacyPolicy.belowConsentAge == null && tjStorage.contains("below_consent_age")) {
                if (tjStorage.getValueType("below_consent_age") == Boolean.class) {
                    // local storage has Boolean
                    // convert Boolean to TJStatus
                    tjPrivacyPolicy.belowConsentAge =
                            tjStorage.getBoolean("below_consent_age", false)
                                    ? TJStatus.TRUE : TJStatus.FALSE;
                } else if (tjStorage.getValueType("below_consent_age") == Integer.class) {
                    // default storage has integer
                    // convert integer to TJStatus
                    tjPrivacyPolicy.belowConsentAge =
                            TJStatus.valueOf(tjStorage.getInt("below_consent_age", TJStatus.UNKNOWN.getValue()));
                }
            }

            // us privacy
            if (tjPrivacyPolicy.usPrivacy == null) {
                // An absent key yields an empty string, so usPrivacy is non-null after any sync
                // with a context.
                tjPrivacyPolicy.usPrivacy = tjStorage.getString("us_privacy", "");
            }

        }

        TJPrivacyPolicy tjPrivacyPolicy1 = TJPrivacyPolicy.getInstance();

        // Write-back pass: UNKNOWN or an empty US privacy string removes the key, any other value
        // is stored, and null fields leave storage untouched.
        if (tjPrivacyPolicy1.context != null) {
            // Store in Local Storage

            // gdrp subject to
            if (tjPrivacyPolicy1.context != null && tjPrivacyPolicy1.subjectToGDPR != null) {
                if (tjPrivacyPolicy1.subjectToGDPR == TJStatus.UNKNOWN) {
                    // unknown -> delete from local storage
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .remove("gdpr");
                } else {
                    // known -> store the known value in int
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .setValue("gdpr", tjPrivacyPolicy1.subjectToGDPR.getValue());
                }
            }

            // gdpr consent
            if (tjPrivacyPolicy1.context != null && tjPrivacyPolicy1.userConsent != null) {
                if (tjPrivacyPolicy1.userConsent == TJStatus.UNKNOWN) {
                    // unknown -> delete from local storage
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .remove("cgdpr");
                } else {
                    // known -> store the known value in int
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .setValue("cgdpr", tjPrivacyPolicy1.userConsent.getValue());
                }
            }

            // consent age
            if (tjPrivacyPolicy1.context != null && tjPrivacyPolicy1.belowConsentAge != null) {
                if (tjPrivacyPolicy1.belowConsentAge == TJStatus.UNKNOWN) {
                    // unknown -> delete from local storage
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .remove("below_consent_age");
                } else {
                    // known -> store the known value in int
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .setValue("below_consent_age", tjPrivacyPolicy1.belowConsentAge.getValue());
                }
            }

            // us privacy
            if (tjPrivacyPolicy1.context != null && tjPrivacyPolicy1.usPrivacy != null) {
                if (tjPrivacyPolicy1.usPrivacy.isEmpty()) {
                    // empty string -> delete from local storage
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .remove("us_privacy");
                } else {
                    // non-empty string -> store the string value
                    new TJKeyValueStorage(tjPrivacyPolicy1.context, "tjcPrefrences")
                            .setValue("us_privacy", tjPrivacyPolicy1.usPrivacy);
                }
            }

        }
    }

    // is below GDPR consent age or not
    public TJStatus getBelowConsentAge() {
        return this.belowConsentAge;
    }

    // is regulated by GDPR or not
    public TJStatus getSubjectToGDPR() {
        return this.subjectToGDPR;
    }

    // US Privacy String
    public String getUSPrivacy() {
        return this.usPrivacy;
    }

    // user GDPR consent or not
    public TJStatus getUserConsent() {
        return this.userConsent;
    }

    // set if the user is below GDPR consent age or not
    public void setBelowConsentAge(TJStatus status) {
        // The field is updated even without a context; storage only follows once a context has
        // been given through syncWithStorage.
        this.belowConsentAge = status;

        if (context != null && status != null) {
            if (status == TJStatus.UNKNOWN) {
                // unknown -> delete from local storage
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .remove("below_consent_age");
            } else {
                // known -> store the known value in int
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .setValue("below_consent_age", belowConsentAge.getValue());
            }
        }
    }

    // set if the user is regulated by GDPR or not
    public void setSubjectToGDPR(TJStatus status) {
        this.subjectToGDPR = status;

        if (context != null && status != null) {
            if (status == TJStatus.UNKNOWN) {
                // unknown -> delete from local storage
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .remove("gdpr");
            } else {
                // known -> store the known value in int
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .setValue("gdpr", subjectToGDPR.getValue());
            }
        }
    }

    // set the US Privacy string or not. Set empty string to delete
    public void setUSPrivacy(String privacyString) {
        // Null clears the in-memory value but leaves any stored string in place; only an empty
        // string deletes it.
        this.usPrivacy = privacyString;

        if (context != null && privacyString != null) {
            if (privacyString.isEmpty()) {
                // empty string -> delete from local storage
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .remove("us_privacy");
            } else {
                // non-empty string -> store the string value
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .setValue("us_privacy", privacyString);
            }
        }
    }

    // set if the user consented to GDPR or not
    public void setUserConsent(TJStatus status) {
        this.userConsent = status;

        if (context != null && status != null) {
            if (status == TJStatus.UNKNOWN) {
                // unknown -> delete from local storage
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .remove("cgdpr");
            } else {
                // known -> store the known value in int
                new TJKeyValueStorage(context, "tjcPrefrences")
                        .setValue("cgdpr", userConsent.getValue());
            }
        }
    }
}
