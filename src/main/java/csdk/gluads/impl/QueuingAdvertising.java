package csdk.gluads.impl;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

/**
 * Forwards every IAdvertising call to a delegate that is set once by delegateTo. Calls made before
 * that, or while earlier calls are still pending, are queued and replayed in arrival order so the
 * delegate sees them in the order they were made.
 */
public class QueuingAdvertising implements IAdvertising
{
    // Advertising instance who's methods we're delegating to.
    private       IAdvertising               mAdvertising;

    /**
     * The queue of pending method calls. Any method call happening while
     * {@link #mAdvertising} is null, or while earlier calls are still pending,
     * queues up the call and its parameters here.
     * <p>
     * The queued calls are replayed in order by {@link #delegateTo(IAdvertising)}.
     * </p>
     */
    private final Queue<IAction1<IAdvertising>>  mQueue = new ArrayDeque<>();

    /**
     * Sets the delegate once and drains the queue on the calling thread. A second call returns at
     * once and leaves the first delegate in place, so a later delegate can never replace an
     * earlier one.
     */
    public void delegateTo(IAdvertising advertising)
    {
        // True only on the first pass of the drain loop. It stops that pass from polling an entry
        // that has not been executed yet.
        boolean recentUpdate;
        IAction1<IAdvertising> i;

        //
        // Update advertising, drain the queue if it wasn't null before.
        //
        synchronized (this)
        {
            if (mAdvertising != null) return; // someone already called us.
            mAdvertising = advertising;
            recentUpdate = true;
        }

        //
        // Now the ugly part.
        // Pop off initial element before trying to execute anything.
        //
        for (;;)
        {
            // The head entry is polled only after it has run, never before. While it runs the
            // queue is still non-empty, so unsafe_shouldQueue keeps sending new calls to the
            // queue. They cannot overtake the entry being replayed. Once the last entry is polled
            // and the queue is empty, later calls go straight to the delegate.
            synchronized (this)
            {
                //
                // Pop element off the queue and check if we still need to keep going.
                // Doing this at the start of loop allows us to check at the top of loop to break.
                // Otherwise if we broke out of the pop element loop with we will be unsafely iterating
                // next loop.
                //
                if (recentUpdate) recentUpdate = false;
                else mQueue.poll();

                // Returning while still holding the lock is the only exit. Any call made after
                // this point sees an empty queue and a non-null delegate, and so runs directly.
                if (mQueue.isEmpty()) return; // if queue is empty then we are done.

                //
                // Get the next element to process, take care of the locking from the outside loop.
                //
                i  = mQueue.peek();
                // Reread on each pass because destroy may have replaced the delegate with
                // DestroyedAdvertising. The remaining replays then go to that object.
                advertising = mAdvertising;
            }

            //
            // Execute outside of lock, the method manages it lock itself.
            //
            i.apply(advertising);
        }
    }

    //
    // Implementation
    //

    public boolean isLoaded(String advertisementType, String placementId, Map<String, Object> extra)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            // Never queued, because it returns a value now. Before delegateTo runs, every
            // placement reports as not loaded.
            if (mAdvertising == null) return false; // not initialized then no
            advertising = mAdvertising;
        }
        return advertising.isLoaded(advertisementType, placementId, extra);
    }

    public void load(final String advertisementType, final String placementId, Map<String, Object> extra)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            // Queuing also happens when the delegate is set but entries are pending. Without this,
            // a direct call could run ahead of earlier queued calls.
            if (unsafe_shouldQueue())
            {
                // The map is copied when the call is placed, so later changes by the caller do not
                // affect what is replayed.
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>()
                {
                    @Override public void apply(IAdvertising advertising)
                    {
                        advertising.load(advertisementType, placementId, extraCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.load(advertisementType, placementId, extra);
    }

    public void show(final String advertisementType, final String placementId, Map<String, Object> extra)
    {
        // Unlike the other methods, show copies extra on both paths, so the delegate never
        // receives the caller's own map.
        final Map<String, Object> extraCopy = Common.shallowClone(extra);
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    @Override public void apply(IAdvertising advertising)
                    {
                        internal_show(advertising, advertisementType, placementId, extraCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        internal_show(advertising, advertisementType, placementId, extraCopy);
    }

    /**
     * The listener is queued by reference. The replay uses the same listener object that was
     * passed in.
     */
    public void setAdvertisingListener(final IAdvertisingListener listener)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.setAdvertisingListener(listener);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setAdvertisingListener(listener);
    }

    public void onAdvertisementImpression(final String advertisementType, final String placementId, Map<String, Object> extra)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                final Map<String, Object> extraCopy = Common.shallowClone(extra); // copy before the method completes, not when it is executed.
                mQueue.add(new IAction1<IAdvertising>()
                {
                    @Override public void apply(IAdvertising advertising)
                    {
                        advertising.onAdvertisementImpression(advertisementType, placementId, extraCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onAdvertisementImpression(advertisementType, placementId, extra);
    }

    public void onAdvertisementClick(final String advertisementType, final String placementId, Map<String, Object> extra)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>()
                {
                    @Override public void apply(IAdvertising advertising)
                    {
                        advertising.onAdvertisementClick(advertisementType, placementId, extraCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onAdvertisementClick(advertisementType, placementId, extra);
    }

    /**
     * After destroy, the delegate is DestroyedAdvertising, so a later delegateTo does nothing
     * because the delegate is no longer null. Pending calls are dropped and never reach either
     * object.
     */
    public void destroy()
    {
        IAdvertising advertising;
        synchronized (this)
        {
            advertising = mAdvertising;

            // We want to turn off this instance and return a destroyed advertising object.
            // Using a temporary tombstone object avoids forcing a need to synchronize anything
            // in the "destroyed" advertising.
            mAdvertising = new DestroyedAdvertising();

            // Before we unlock we want to clear the pending call queue, this is so that
            // a calls which happened before this destroy was called can't happen afterwards.

            mQueue.clear();
        }

        // Runs outside the lock. It is skipped when destroy happens before delegateTo, since there
        // is then no delegate to shut down.
        if (advertising != null) advertising.destroy();
    }

    public void onPause()
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    @Override public void apply(IAdvertising advertising)
                    {
                        advertising.onPause();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onPause();
    }

    public void onResume()
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    @Override public void apply(IAdvertising advertising)
                    {
                        advertising.onResume();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onResume();
    }

    public void setUserIdentifier(final String userIdentifier, Map<String, Object> extra)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                // Copy the passed in values when the call is placed, not when it is executed later.
                final Map<String, Object> extraCopy = Common.shallowClone(extra);

                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.setUserIdentifier(userIdentifier, extraCopy);
                    }
                });

                return;
            }
            advertising = mAdvertising;
        }
        advertising.setUserIdentifier(userIdentifier, extra);
    }

    public void discard(final String advertisementType, final String placementId, Map<String, Object> extra)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                final Map<String, Object> extraCopy = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.discard(advertisementType, placementId, extraCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.discard(advertisementType, placementId, extra);
    }

    public void setCustomProperties(final Map<String, Object> properties)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                final Map<String, Object> propertiesCopy = Common.shallowClone(properties);
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.setCustomProperties(propertiesCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }

        advertising.setCustomProperties(properties);
    }

    // HACK following method doesnt have queuing mechanism or locking.
    public Reward getReward(String advertisementType, String placementId)
    {
        // Before delegateTo this returns null, because mAdvertising is still null.
        IAdvertising advertising = mAdvertising;
        if (advertising == null) return null;
        return advertising.getReward(advertisementType, placementId);
    }

    public void internal_setGemsData(final String name, Map<String, Object> arguments)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                final Map<String, Object> extraCopy = Common.shallowClone(arguments);
                mQueue.add(new IAction1<IAdvertising>() {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.internal_setGemsData(name, extraCopy);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_setGemsData(name, arguments);
    }

    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.internal_updatePrivacyStatus(privacyStatus);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updatePrivacyStatus(privacyStatus);
    }

    /**
     * The mapping is queued by reference, not copied. Changes the caller makes before the replay
     * are seen by the delegate.
     */
    public void internal_updateRewardList(final Map<String, Object> placementToRewardMapping)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.internal_updateRewardList(placementToRewardMapping);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateRewardList(placementToRewardMapping);
    }

    public void internal_updateAdsFrequency(final Map<String, Object> adsFrequencyMapping)
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.internal_updateAdsFrequency(adsFrequencyMapping);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateAdsFrequency(adsFrequencyMapping);
    }

    /**
     * Not queued or locked. A call made before delegateTo throws NullPointerException.
     */
    public void internal_updateCrossPromotion(String appStoreId, Map<String, Object> locallyInstalledIcons, Map<String, Object> remotelyHostedIcons)
    {
        IAdvertising advertising = mAdvertising;
        advertising.internal_updateCrossPromotion(appStoreId, locallyInstalledIcons, remotelyHostedIcons);
    }

    public void internal_onNewSession()
    {
        IAdvertising advertising;
        synchronized (this)
        {
            if (unsafe_shouldQueue())
            {
                mQueue.add(new IAction1<IAdvertising>()
                {
                    public void apply(IAdvertising advertising)
                    {
                        advertising.internal_onNewSession();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_onNewSession();
    }

    /**
     * All show calls, whether direct or replayed, pass through here.
     */
    private void internal_show(IAdvertising advertising, String advertisementType, String placementId, Map<String, Object> extra)
    {
        advertising.show(advertisementType, placementId, extra);
    }

    //
    // Utility
    //

    // 'unsafe_' naming means that this method can't be called without a lock on this guarding it.
    private boolean unsafe_shouldQueue()
    {
        // Must be called while holding the lock on this. A non-empty queue forces queuing, and
        // that keeps the call order intact while a drain is in progress.
        return mAdvertising == null || !mQueue.isEmpty();
    }
}
