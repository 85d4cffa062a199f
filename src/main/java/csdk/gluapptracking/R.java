package csdk.gluapptracking;

/**
 * Automatically-generated class to link between string-resources and their index
 */
public final class R {
    private R() {
        // Do nothing
    }
}
