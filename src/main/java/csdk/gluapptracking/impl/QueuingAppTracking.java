/*
 * Buffers tracking calls made before a real tracker exists and replays them in call order once
 * delegateTo supplies one. Each forwarding method decides under the object's monitor whether it
 * must queue. If so, it stores an action that repeats the same call with the same arguments;
 * otherwise it calls the delegate directly after leaving the lock. delegateTo drains the queue
 * outside the lock, and calls that arrive during the drain keep queuing, so no direct call
 * overtakes a buffered one. The delegate and the queue are the shared state, and both are guarded
 * by this.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAppTracking implements IGluAppTracking {
  /**
   * Pending calls in arrival order. During a drain the head is the action being run, which is why
   * a non-empty queue alone forces new calls to queue.
   */
  private final Queue<IAction1<IGluAppTracking>> mQueue = new ArrayDeque<>();
  /**
   * Null until the first delegateTo and never reassigned after that, which lets the forwarding
   * methods read it after releasing the lock.
   */
  private IGluAppTracking mAppTracking;

  /**
   * Binds the delegate once and replays the buffered calls on the calling thread. Example:
   * logEvent("a") and logEvent("b") before binding leave [a, b]. The first pass peeks and runs a,
   * the second polls a and runs b, and the third polls b, finds the queue empty and returns. After
   * that, calls go straight to the delegate.
   */
  public void delegateTo(IGluAppTracking appTracking) {
    boolean first;

    synchronized (this) {
      // Later calls are ignored whatever delegate they pass, so the first binding wins.
      if (mAppTracking != null) {
        return;
      }

      mAppTracking = appTracking;
      // Records that nothing has run yet, so the first pass must not poll.
      first = true;
    }

    while (true) {
      IGluAppTracking tracking;
      IAction1<IGluAppTracking> action;

      synchronized (this) {
        // The running action stays at the head of the queue until it is done,
        // so calls made meanwhile keep queuing behind it.
        if (!first) {
          mQueue.poll();
        }

        // Emptiness is checked under the same lock the forwarding methods use. Once this returns,
        // any new call sees an empty queue and a set delegate and goes direct.
        if (mQueue.isEmpty()) {
          return;
        }

        tracking = mAppTracking;
        action = mQueue.peek();
      }

      // Runs without the lock, so the delegate can take time or call back into this object without
      // blocking other threads. Those threads queue behind the head meanwhile.
      action.apply(tracking);
      first = false;
    }
  }

  /**
   * Every forwarding method below has this shape: decide and enqueue under the lock, or call the
   * delegate after releasing it.
   */
  public void onResume() {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.onResume();
          }
        });
        return;
      }
    }

    // Reached only when the check under the lock saw a set delegate and an empty queue.
    mAppTracking.onResume();
  }

  public void onActivityResume() {
  }


  public void onPause() {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.onPause();
          }
        });
        return;
      }
    }

    mAppTracking.onPause();
  }

  public void onActivityPause() {
  }

  @Override
  public void destroy() {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.destroy();
          }
        });
        return;
      }
    }

    mAppTracking.destroy();
  }

  @Override
  public void logEvent(final String eventName) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.logEvent(eventName);
          }
        });
        return;
      }
    }

    mAppTracking.logEvent(eventName);
  }

  @Override
  public void logEvent(final String eventName, final Map<String, Object> eventData) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.logEvent(eventName, eventData);
          }
        });
        return;
      }
    }

    mAppTracking.logEvent(eventName, eventData);
  }

  @Override
  public void trackRevenue(final String purchaseCurrency, final double totalValue, final Map<String, Object> receiptDate) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.trackRevenue(purchaseCurrency, totalValue, receiptDate);
          }
        });
        return;
      }
    }

    mAppTracking.trackRevenue(purchaseCurrency, totalValue, receiptDate);
  }

  @Override
  public void trackRevenueInUsd(final String productName, final double totalValueInUSD, final Map<String, Object> transactionState) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.trackRevenueInUsd(productName, totalValueInUSD, transactionState);
          }
        });
        return;
      }
    }

    mAppTracking.trackRevenueInUsd(productName, totalValueInUSD, transactionState);
  }

  public void setPushToken(final String token) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.setPushToken(token);
          }
        });
        return;
      }
    }

    mAppTracking.setPushToken(token);
  }

  public void setGlobalProperty(final String keyName, final String keyValue, final boolean valueOverride) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.setGlobalProperty(keyName, keyValue, valueOverride);
          }
        });
        return;
      }
    }

    mAppTracking.setGlobalProperty(keyName, keyValue, valueOverride);
  }

  public void setCustomProperties(final Map<String, Object> eventData) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.setCustomProperties(eventData);
          }
        });
        return;
      }
    }

    mAppTracking.setCustomProperties(eventData);
  }

  @Override
  public void internal_SetUserID(final String userID) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.internal_SetUserID(userID);
          }
        });
        return;
      }
    }

    mAppTracking.internal_SetUserID(userID);
  }

  @Override
  public void setUserID(final String userID) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.setUserID(userID);
          }
        });
        return;
      }
    }

    mAppTracking.setUserID(userID);
  }

  @Override
  public void internal_SetRevID(final String revID) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.internal_SetRevID(revID);
          }
        });
        return;
      }
    }

    mAppTracking.internal_SetRevID(revID);
  }

  @Override
  public void internal_logAdRevenueInUSD(final double getRevenueUSD) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.internal_logAdRevenueInUSD(getRevenueUSD);
          }
        });
        return;
      }
    }

    mAppTracking.internal_logAdRevenueInUSD(getRevenueUSD);
  }

  @Override
  public void setAppTrackingListener(final IAppTrackingListener appTrackingListener) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.setAppTrackingListener(appTrackingListener);
          }
        });
        return;
      }
    }

    mAppTracking.setAppTrackingListener(appTrackingListener);
  }

  @Override
  public void trackRevenue(final String productID, final String transactionReceipt, final Map<String, Object> transactionState) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.trackRevenue(productID, transactionReceipt, transactionState);
          }
        });
        return;
      }
    }

    mAppTracking.trackRevenue(productID, transactionReceipt, transactionState);
  }

  @Override
  public void internal_trackRevenue(final String productID, final String currency, final double price, final double priceInUSD, final Map<String, Object> dataMap) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.internal_trackRevenue(productID, currency, price, priceInUSD, dataMap);
          }
        });
        return;
      }
    }

    mAppTracking.internal_trackRevenue(productID, currency, price, priceInUSD, dataMap);
  }

  @Override
  public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
    synchronized (this) {
      if (unsafe_shouldQueue()) {
        mQueue.add(new IAction1<IGluAppTracking>() {
          @Override
          public void apply(IGluAppTracking appTracking) {
            appTracking.internal_updatePrivacyStatus(privacyStatus);
          }
        });
        return;
      }
    }

    mAppTracking.internal_updatePrivacyStatus(privacyStatus);
  }

  /**
   * Reads both fields without locking, so it must be called while holding the lock on this, as
   * every caller here does. Returns true when no delegate is bound yet, or when a drain is still
   * pending or running.
   */
  private boolean unsafe_shouldQueue() {
    return ((mAppTracking == null) ||
            !mQueue.isEmpty());
  }
}
