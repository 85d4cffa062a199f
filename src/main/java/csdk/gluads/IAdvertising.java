package csdk.gluads;

import java.util.Map;

/**
 * Common contract for each ad provider. Providers that don't support an operation implement it as
 * a no-op.
 */
public interface IAdvertising {
  /**
   * Loads a new advertisement.
   *
   * @param advertisementType Requested advertisement type
   * @param placement         Placement of the advertisement
   * @param options           Options for the request
   */
  void load(String advertisementType, String placement, Map<String, Object> options);

  /**
   * Shows a loaded advertisement.
   *
   * @param advertisementType Requested advertisement type
   * @param placement         Placement of the advertisement
   * @param options           Method-specific options (See details for each implementation)
   */
  void show(String advertisementType, String placement, Map<String, Object> options);

  /**
   * Checks whether an advertisement has been cached.
   *
   * @param advertisementType Requested advertisement type
   * @param placement         Placement of the advertisement
   * @param options           Method-specific options (See details for each implementation)
   * @return True if the advertisement had been cached, false otherwise
   */
  boolean isLoaded(String advertisementType, String placement, Map<String, Object> options);

  /**
   * Removes the current advertisement instance from this component.
   *
   * @param advertisementType Requested advertisement type
   * @param placement         Placement of the advertisement
   * @param options           Method-specific options (See details for each implementation)
   */
  void discard(String advertisementType, String placement, Map<String, Object> options);

  /**
   * Releases the provider's resources. No other call should follow it.
   */
  void destroy();

  /**
   * Lifecycle hook meant to be called when the host activity pauses.
   */
  void onPause();

  void onResume();

  /**
   * @param options Options used for environment configuration
   */
  void setCustomProperties(Map<String, Object> options);

  /**
   * Events from the provider go to this listener. Set it before loading so that load events are
   * not missed.
   */
  void setAdvertisingListener(IAdvertisingListener listener);

  void setUserIdentifier(String userIdentifier, Map<String, Object> options);

  /**
   * May return null when the provider has no reward for the placement or advertiser.
   */
  Reward getReward(String placement, String advertiser);

  /**
   * The internal_ methods take config and state pushed from the SDK core, not calls from the game.
   */
  void internal_onNewSession();
  void internal_setGemsData(String gemsCustomData, Map<String, Object> gemsSplitData);
  /**
   * Takes the ads frequency map; FrequencyController reads it keyed by ad type and by "type".
   */
  void internal_updateAdsFrequency(Map<String, Object> adsFrequency);
  void internal_updateRewardList(Map<String, Object> rewardList);
  void internal_updateCrossPromotion(String placement, Map<String, Object> crossPromoData, Map<String, Object> missingPlacementValues);
  void internal_updatePrivacyStatus(PrivacyStatus privacyStatus);

  @Deprecated
  void onAdvertisementImpression(String placement, String position, Map<String, Object> analytics);

  @Deprecated
  void onAdvertisementClick(String loopback, String position, Map<String, Object> analytics);
}
