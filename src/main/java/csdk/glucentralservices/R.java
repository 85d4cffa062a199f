package csdk.glucentralservices;

public final class R {
    private R() {
        // Prevent instantiation
    }
}
