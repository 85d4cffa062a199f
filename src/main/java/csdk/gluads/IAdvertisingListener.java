package csdk.gluads;

/**
 * GluAds advertising listener.
 */
public interface IAdvertisingListener {
    /**
     * Called when a placement event is received.
     *
     * @param e Placement event.
     */
    void onPlacementEvent(PlacementEvent e);

    /**
     * Called when a custom action is received through a placement to execute.
     *
     * @param a Custom action.
     * @deprecated Use events on {@link IAdvertising} to receive a knowledge when placement is loaded and ready to present.
     */
    @Deprecated
    void onCustomActionReceived(CustomAction a);

    /**
     * Called when a reward is received for watching a placement.
     *
     * @param r Reward.
     */
    void onRewardReceived(Reward r);
}
