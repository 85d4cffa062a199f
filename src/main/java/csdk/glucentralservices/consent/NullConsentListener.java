package csdk.glucentralservices.consent;

/**
 * Listener that drops every consent callback; used while no listener is set.
 */
public class NullConsentListener implements IConsentListener {
    public static final NullConsentListener INSTANCE = new NullConsentListener();

    private NullConsentListener() {
    }

    @Override
    public void onConsentEventReceived(String name) {
    }

    @Override
    public void onConsentStatusReceived(String status, Throwable error) {
    }
}
