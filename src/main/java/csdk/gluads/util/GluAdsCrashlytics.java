/*
 * Forwards custom keys and log messages to Firebase Crashlytics through reflection, so the code
 * does not need that library at compile time. Each call looks up the class and getInstance again.
 * Any exception, including a missing class or method, is swallowed, and the call then has no
 * effect.
 */
package csdk.gluads.util;

public class GluAdsCrashlytics {
    public static void setCustomKeyString(String key, String value) {
        try {
            Class<?> crashlytics = Class
                    .forName("com.google.firebase.crashlytics.FirebaseCrashlytics");

            Object crashlyticsInstance = crashlytics.getMethod("getInstance").invoke(null);

            if (crashlyticsInstance != null) {
                crashlytics.getMethod("setCustomKey", String.class, String.class)
                        .invoke(crashlyticsInstance, key, value);
            }
        } catch (Exception ex) {
            // suppress
        }
    }

    public static void logMessage(String message) {
        try {
            Class<?> crashlytics = Class
                    .forName("com.google.firebase.crashlytics.FirebaseCrashlytics");

            Object crashlyticsInstance = crashlytics.getMethod("getInstance").invoke(null);

            if (crashlyticsInstance != null) {
                crashlytics.getMethod("log", String.class)
                        .invoke(crashlyticsInstance, message);
            }
        } catch (Exception ex) {
            // suppress
        }
    }
}
