/*
 * Enforces frequency caps on ad shows for one advertisement type, both per placement and for the
 * type as a whole, plus separate caps and spacing for cross-promotion shown in a placement. Counts
 * and the server cap configuration live in in-memory maps that are written to a SharedPreferences
 * file chosen by ad type, and every change is saved at once. Callers check isLimitReached or
 * shouldShowCrossPromo, report a show through increaseCount, call onNewSession to count sessions
 * and lift caps, and call update when new configuration arrives. Most reads and writes lock on the
 * SharedPreferences object. Type-level capping stays off until enableGlobalFrequencyCapping is
 * called.
 */
package csdk.gluads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrequencyController {
  private static final String SHARED_PREFS_NAME = "gluFrequency";
  private static final String FREQUENCY_COUNT_KEY = "frequencyCountKey";
  private static final String FREQUENCY_CAP_KEY = "frequencyCapKey";
  private static final String FREQUENCY_SESSION_KEY = "frequencySessionKey";
  private static final String CROSS_PROMO_FREQUENCY_COUNT_KEY = "crossPromoFrequencyCountKey";
  private static final String CROSS_PROMO_FREQUENCY_CAP_KEY = "crossPromoFrequencyCapKey";
  private static final String CROSS_PROMO_FREQUENCY_SESSION_KEY = "crossPromoFrequencySessionKey";
  /**
   * Keys read inside each placement's configuration map, as opposed to the preference keys above,
   * which name whole stored maps.
   */
  private static final String FREQUENCY_CAP = "cap";
  private static final String FREQUENCY_SPACING = "spacing";
  private static final String FREQUENCY_SESSION = "session";
  private static final String FREQUENCY_TIMESTAMP = "timestamp";

  private static final String AD_TYPE_FREQUENCY_COUNT_KEY = "adTypeFrequencyCountKey";
  private static final String AD_TYPE_FREQUENCY_CAP_KEY = "adTypeFrequencyCapKey";
  private static final String AD_TYPE_KEY = "type";

  private static final String FREQUENCY_RESET_TIMESTAMP = "resetTimeStamp";
  private final String mAdvertisementType;
  private final SharedPreferences mSharedPrefs;
  /**
   * Placement to the number of counted shows; it stops rising once the placement's cap is reached.
   */
  private Map<String, Object> mFrequencyCountCache;
  /**
   * Placement to its configuration map holding cap, spacing, session, timestamp and an optional
   * crossPromo map.
   */
  private Map<String, Object> mFrequencyCapCache;
  /**
   * Placement to the number of sessions counted since its cap was last lifted.
   */
  private Map<String, Object> mFrequencySessionCache;
  private Map<String, Object> mCrossPromoFrequencyCountCache;
  private Map<String, Object> mCrossPromoFrequencyCapCache;
  private Map<String, Object> mCrossPromoFrequencySessionCache;
  /**
   * Placement to the total number of shows in this process; it is never saved, so it starts from
   * zero each run and only drives cross-promotion spacing.
   */
  private Map<String, Object> mShowCount;
  private Map<String, Object> mAdTypeFrequencyCountCache;
  private Map<String, Object> mAdTypeFrequencyCapCache;
  private boolean mShouldIgnoreGlobalFreqCapping;
  /**
   * Epoch seconds before which isFreqCountRefreshRequired will not report true again; 0 means no
   * request has been made yet.
   */
  private long mLastRulesRefreshRequestTS;

  public FrequencyController(String advertisementType, Context context, Map<String, Object> adsFrequency) {
    mAdvertisementType = advertisementType;
    // The file name depends on ad type: "interstitial" gives "gluFrequencyINT",
    // "rewardedInterstitial" gives "gluFrequencyRV", and any other type uses the plain base name.
    mSharedPrefs = context.getSharedPreferences(getSharedPrefsNameByAdType(advertisementType, SHARED_PREFS_NAME), Context.MODE_PRIVATE);
    mFrequencyCountCache = Common.loadMap(mSharedPrefs, FREQUENCY_COUNT_KEY);
    mFrequencyCapCache = Common.loadMap(mSharedPrefs, FREQUENCY_CAP_KEY);
    mFrequencySessionCache = Common.loadMap(mSharedPrefs, FREQUENCY_SESSION_KEY);
    // Stored caps take precedence; the passed configuration only seeds the cache when nothing has
    // been saved yet, and this seed is not written back until update runs.
    if (adsFrequency != null && mFrequencyCapCache.size() == 0) {
      mFrequencyCapCache = ConfigUtil.getMap(adsFrequency, advertisementType, Collections.EMPTY_MAP);
    }
    mCrossPromoFrequencyCountCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY);
    mCrossPromoFrequencyCapCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY);
    mCrossPromoFrequencySessionCache = Common.loadMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY);
    mShowCount = new ConcurrentHashMap<>();
    mAdTypeFrequencyCountCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY);
    mAdTypeFrequencyCapCache = Common.loadMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY);
    if (adsFrequency != null && mAdTypeFrequencyCapCache.size() == 0) {
      mAdTypeFrequencyCapCache = ConfigUtil.getMap(adsFrequency, AD_TYPE_KEY, Collections.EMPTY_MAP);
    }
    mShouldIgnoreGlobalFreqCapping = true;
    mLastRulesRefreshRequestTS = 0;
  }

  private static void log(String msg) {
    Log.d("GluAds: FrequencyCont: ", msg);
  }

  public void enableGlobalFrequencyCapping() {
    mShouldIgnoreGlobalFreqCapping = false;
  }

  private boolean internal_isLimitReached(String adPlacement) {
    synchronized (mSharedPrefs) {
      long currentCount = getLongValue(mFrequencyCountCache, adPlacement);
      long freqCap = getLongValue(mFrequencyCapCache.get(adPlacement), FREQUENCY_CAP);
      // A cap of 0 or a missing cap means unlimited; with cap 3 the limit is reached once the
      // count is 3.
      return (freqCap > 0 && currentCount >= freqCap);
    }
  }

  private boolean internal_isLimitReachedForAdType() {
    synchronized (mSharedPrefs) {
      long currentCount = getLongValue(mAdTypeFrequencyCountCache, mAdvertisementType);
      long freqCap = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType), FREQUENCY_CAP);
      return (freqCap > 0 && currentCount >= freqCap);
    }
  }

  public boolean isLimitReached(String adPlacement) {
    // Either limit alone blocks a show; the type-level limit is checked only after global capping
    // has been enabled.
    return (!mShouldIgnoreGlobalFreqCapping && internal_isLimitReachedForAdType()) || internal_isLimitReached(adPlacement);
  }

  public boolean shouldShowCrossPromo(String adPlacement) {
    synchronized (mSharedPrefs) {
      long showCount = getLongValue(mShowCount, adPlacement);
      long crossPromoSpacing = getLongValue(mCrossPromoFrequencyCapCache.get(adPlacement), FREQUENCY_SPACING);
      // With spacing 2, showCount % 3 must equal 2, so cross-promotion is allowed when 2, 5, 8
      // prior shows have been counted, which is every third show; spacing 0 skips this test.
      if (crossPromoSpacing != 0 && (showCount % (crossPromoSpacing + 1) != crossPromoSpacing)) {
        return false;
      }
      long currentCount = getLongValue(mCrossPromoFrequencyCountCache, adPlacement);
      long freqCap = getLongValue(mCrossPromoFrequencyCapCache.get(adPlacement), FREQUENCY_CAP);
      // Once spacing allows it, a cap of 0 means cross-promotion is always allowed.
      return (freqCap == 0 || currentCount < freqCap);
    }
  }

  /**
   * For each placement with a positive session value, each call adds one to its session counter
   * until the counter equals that value; the next call removes the counter and clears the show
   * count. With session 2, the first two calls raise the counter to 1 and 2, and the third clears
   * the count, so the cap lifts every third call. Placements without a session value are never
   * lifted here.
   */
  public void onNewSession() {
    synchronized (mSharedPrefs) {

      if (mFrequencyCapCache.size() > 0) {
        boolean anyChangeMade = false;
        for (Map.Entry<String, Object> entry : mFrequencyCapCache.entrySet()) {
          String key = entry.getKey();
          long freqCap = getLongValue(entry.getValue(), FREQUENCY_SESSION);
          if (freqCap > 0) {
            long currentCount = getLongValue(mFrequencySessionCache, key);
            if (currentCount < freqCap) {
              mFrequencySessionCache.put(key, currentCount + 1); // Update session count only (no Frequency Capping lifting).
              anyChangeMade = true;
            } else { //(currentCount >= freqCap) // Freq Capping lifting is needed.
              mFrequencySessionCache.remove(key); // New/refreshed session count will be prepared for future sessions.
              if (mFrequencyCountCache.containsKey(key)) {
                mFrequencyCountCache.remove(key);
                // The show count is saved right after each removal, while the session counters are
                // saved once after the loop.
                Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
              }
              anyChangeMade = true;
            }
          }
        }
        if (anyChangeMade) {
          Common.saveMap(mSharedPrefs, FREQUENCY_SESSION_KEY, mFrequencySessionCache);
        }
      }

      // Repeats the same session counting and cap lifting for cross-promotion, using its own caps,
      // counters and preference keys.
      if (mCrossPromoFrequencyCapCache.size() > 0) {
        boolean anyChangeMade = false;
        for (Map.Entry<String, Object> entry : mCrossPromoFrequencyCapCache.entrySet()) {
          String key = entry.getKey();
          long freqCap = getLongValue(entry.getValue(), FREQUENCY_SESSION);
          if (freqCap > 0) {
            long currentCount = getLongValue(mCrossPromoFrequencySessionCache, key);
            if (currentCount < freqCap) {
              mCrossPromoFrequencySessionCache.put(key, currentCount + 1); // Update session count only (no Frequency Capping lifting).
              anyChangeMade = true;
            } else { //(currentCount >= freqCap) // Freq Capping lifting is needed.
              mCrossPromoFrequencySessionCache.remove(key); // New/refreshed session count will be prepared for future sessions.
              if (mCrossPromoFrequencyCountCache.containsKey(key)) {
                mCrossPromoFrequencyCountCache.remove(key);
                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
              }
              anyChangeMade = true;
            }
          }
        }
        if (anyChangeMade) {
          Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_SESSION_KEY, mCrossPromoFrequencySessionCache);
        }
      }
    }
  }

  /**
   * Configuration missing for this ad type clears every placement count and cap, which lifts all
   * placement limits; otherwise each placement is compared with the stored configuration before
   * that configuration is replaced.
   */
  public void update(Map<String, Object> adsFrequency) {
    synchronized (mSharedPrefs) {
      Map<String, Object> freqs = ConfigUtil.getMap(adsFrequency, mAdvertisementType, Collections.EMPTY_MAP);
      if (freqs.isEmpty()) {
        mFrequencyCountCache.clear();
        mFrequencyCapCache.clear();
        Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
        Common.saveMap(mSharedPrefs, FREQUENCY_CAP_KEY, mFrequencyCapCache);
      } else {
        Map<String, Object> m = Common.createMap();
        m.putAll(freqs);
        for (String key : m.keySet()) {
          // Restart counting when no session cap is set and the timestamp has changed.
          boolean needStartCountingFromZero = false;
          // Comparison is against the old cached configuration, which is why the cache is replaced
          // only after the loop; for example, stored timestamp 100 and new 200 with no session cap
          // clears that placement's count.
          if ((getLongValue(m.get(key), FREQUENCY_SESSION) <= 0
              && getLongValue(m.get(key), FREQUENCY_TIMESTAMP) != getLongValue(mFrequencyCapCache.get(key), FREQUENCY_TIMESTAMP))) {
            if (mFrequencyCountCache.containsKey(key)) {
              mFrequencyCountCache.remove(key);
              Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
            }
            needStartCountingFromZero = true;
          }
          Map crossPromoFreqs = (Map) Common.get((Map) m.get(key), "crossPromo");
          if (crossPromoFreqs != null) {
            // When the placement count was reset, the cross-promotion count is always reset too;
            // otherwise it resets only when its own session value is not positive and its
            // timestamp changed.
            if ((getLongValue(crossPromoFreqs, FREQUENCY_SESSION) <= 0 || needStartCountingFromZero)
                && (getLongValue(crossPromoFreqs, FREQUENCY_TIMESTAMP) != getLongValue(mCrossPromoFrequencyCapCache.get(key), FREQUENCY_TIMESTAMP)
                || needStartCountingFromZero)) {
              if (mCrossPromoFrequencyCountCache.containsKey(key)) {
                mCrossPromoFrequencyCountCache.remove(key);
                Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
              }
            }
            // Cross-promotion caps are merged into the existing cache, so placements missing from
            // the new configuration keep their old cross-promotion caps.
            mCrossPromoFrequencyCapCache.put(key, crossPromoFreqs);
          }
        }
        mFrequencyCapCache = m;
        Common.saveMap(mSharedPrefs, FREQUENCY_CAP_KEY, m);
        Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_CAP_KEY, mCrossPromoFrequencyCapCache);
      }

      // Ad-type level: reset the count for this ad type when no session cap is set and the reset timestamp has changed.
      freqs = ConfigUtil.getMap(adsFrequency, AD_TYPE_KEY, Collections.EMPTY_MAP);
      if (freqs.isEmpty()) {
        mAdTypeFrequencyCountCache.clear();
        mAdTypeFrequencyCapCache.clear();
        Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
        Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY, mAdTypeFrequencyCapCache);
      } else {
        Map<String, Object> m = Common.createMap();
        m.putAll(freqs);
        String key;
        for (Map.Entry<String, Object> entry : m.entrySet()) {
          key = entry.getKey();
          // Only the entry for this controller's own ad type can reset the type-level count;
          // entries for other types are stored but never counted here.
          if (key.equals(mAdvertisementType)) {
            if (getLongValue(entry.getValue(), FREQUENCY_SESSION) <= 0
                && getLongValue(entry.getValue(), FREQUENCY_RESET_TIMESTAMP)
                != getLongValue(mAdTypeFrequencyCapCache.get(key), FREQUENCY_RESET_TIMESTAMP)
                && mAdTypeFrequencyCountCache.containsKey(key)) {
              mAdTypeFrequencyCountCache.remove(key);
              Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
            }
          }
        }
        mAdTypeFrequencyCapCache = freqs;
        Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_CAP_KEY, freqs);
      }
    }
  }

  long getCurrentServerTime() {
    // Epoch seconds from the device clock, compared against the configured reset timestamp.
    return System.currentTimeMillis() / 1000;
  }

  private boolean internal_isFreqCountRefreshRequiredForAdType() {
    long resetTimeStamp = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType), FREQUENCY_RESET_TIMESTAMP);
    if (resetTimeStamp <= 0) { // No reset timestamp set for this ad type.
      return false;
    }
    long currentTS = getCurrentServerTime();
    // Example: reset timestamp 1000, current time 1005 and nothing requested yet gives true and
    // blocks requests until 1065 with the default 60 seconds; a call at 1030 then returns false.
    if ((currentTS > resetTimeStamp) && mLastRulesRefreshRequestTS < currentTS) {
      // The next time to know if we should refresh the count for this adType, there has to be a minimal time interval needed:
      mLastRulesRefreshRequestTS = currentTS + ConfigUtil.getLong(mAdTypeFrequencyCapCache.get(mAdvertisementType), "minTimeToNextRefreshInSeconds", 60);
      return true;
    }
    return false;
  }

  public boolean isFreqCountRefreshRequired(String placement) {
    // The placement argument is not consulted; only the type-level reset timestamp matters, and
    // only when global capping is enabled.
    return (!mShouldIgnoreGlobalFreqCapping && internal_isFreqCountRefreshRequiredForAdType());
  }

  private void internal_increaseCount(boolean crossPromoShown, String adPlacement) {
    synchronized (mSharedPrefs) {
      long currentCount = getLongValue(mFrequencyCountCache, adPlacement);
      long freqCap = getLongValue(mFrequencyCapCache.get(adPlacement), FREQUENCY_CAP);
      // Counts stop at the cap, and nothing is counted when no cap is set, so a count can never go
      // beyond its cap.
      if (freqCap != 0 && currentCount < freqCap) {
        mFrequencyCountCache.put(adPlacement, currentCount + 1);
        Common.saveMap(mSharedPrefs, FREQUENCY_COUNT_KEY, mFrequencyCountCache);
      }
      // The cross-promotion count rises only when the caller reports that cross-promotion was
      // actually shown.
      if (crossPromoShown) {
        currentCount = getLongValue(mCrossPromoFrequencyCountCache, adPlacement);
        freqCap = getLongValue(mCrossPromoFrequencyCapCache.get(adPlacement), FREQUENCY_CAP);
        if (freqCap != 0 && currentCount < freqCap) {
          mCrossPromoFrequencyCountCache.put(adPlacement, currentCount + 1);
          Common.saveMap(mSharedPrefs, CROSS_PROMO_FREQUENCY_COUNT_KEY, mCrossPromoFrequencyCountCache);
        }
      }
    }
    // Outside the lock and regardless of any cap, so spacing counts every show.
    mShowCount.put(adPlacement, getLongValue(mShowCount, adPlacement) + 1);
  }

  private void internal_increaseCountForAdType() {
    synchronized (mSharedPrefs) {
      long currentCount = getLongValue(mAdTypeFrequencyCountCache, mAdvertisementType);
      long freqCap = getLongValue(mAdTypeFrequencyCapCache.get(mAdvertisementType), FREQUENCY_CAP);
      if (freqCap != 0 && currentCount < freqCap) {
        mAdTypeFrequencyCountCache.put(mAdvertisementType, currentCount + 1);
        Common.saveMap(mSharedPrefs, AD_TYPE_FREQUENCY_COUNT_KEY, mAdTypeFrequencyCountCache);
      }
    }
  }

  public void increaseCount(boolean crossPromoShown, String adPlacement) {
    if (!mShouldIgnoreGlobalFreqCapping) {
      // The type-level count is only kept while global capping is enabled, so shows made before
      // enabling are not counted against the type.
      internal_increaseCountForAdType();
    }
    internal_increaseCount(crossPromoShown, adPlacement);
  }

  /**
   * A null or non-map container, a null key, a missing entry or a non-numeric value all yield 0,
   * which callers read as "no cap"; fractional numbers are truncated, so 2.7 becomes 2.
   */
  private static long getLongValue(Object map, String key) {
    if (key != null && map != null) {
      if (map instanceof Map) {
        Object value = (((Map) map).get(key));
        if (value != null && value instanceof Number) {
          return ((Number) value).longValue();
        }
      }
    }
    return 0;
  }

  private static String getSharedPrefsNameByAdType(String adType, String sharedPrefsName) {
    if (adType.equals("interstitial")) {
      sharedPrefsName += "INT";
    } else if (adType.equals("rewardedInterstitial")) {
      sharedPrefsName += "RV";
    }
    return sharedPrefsName;
  }
}
