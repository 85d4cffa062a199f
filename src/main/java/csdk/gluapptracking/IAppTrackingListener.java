package csdk.gluapptracking;

/**
 * Interface for app tracking listener
 */
public interface IAppTrackingListener {
    /**
     * Called when deep link is captured
     */
    void onDeepLinkEvent(DeepLinkEvent deepLinkEvent);
}
