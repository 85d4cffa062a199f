/*
 * Callback pair through which ConsentUI reports form events and final status.
 */
package csdk.glucentralservices.consent;

public interface IConsentListener {
    void onConsentEventReceived(String name);
    void onConsentStatusReceived(String status, Throwable error);
}
