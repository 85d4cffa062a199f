/*
 * Callbacks set through IGluCustomerSupport.setListener, each taking one event object that
 * serializes to JSON.
 */
package csdk.glucustomersupport;

public interface IGluCustomerSupportListener {
    void onQueryNotificationCount(NotificationCountEvent event);

    void onHelpshiftSessionStarted(GluCustomerSupportSessionStartedEvent event);

    void onHelpshiftSessionEnded(GluCustomerSupportSessionEndedEvent event);
}
