/*
 * Listener that accepts placement events, custom actions and rewards and ignores each of them; the
 * shared INSTANCE serves wherever a listener is required but nothing should react.
 */
package csdk.gluads.impl;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

public class NullAdvertisingListener implements IAdvertisingListener {

    public static final IAdvertisingListener INSTANCE = new NullAdvertisingListener();

    @Override
    public void onPlacementEvent(PlacementEvent e) {
        // NOP
    }

    @Override
    public void onCustomActionReceived(CustomAction a) {
        // NOP
    }

    @Override
    public void onRewardReceived(Reward r) {
        // NOP
    }
}
