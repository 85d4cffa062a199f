package com.nordanix.plugins.gluanalytics;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The user-facing part of an analytics package.
 */
public interface IAnalytics {
    /**
     * Bit flags for perfSampleStart's performanceFlags; each is a distinct power of two so they
     * can be OR-ed together, e.g. Time|FPS = 5.
     */
    int PerfTypeTime    = 1;
    int PerfTypeMemory  = 2;
    int PerfTypeFPS     = 4;

    // Mask values
    int PerfTypeAll       = 0x07;

    // Action values
    int PerfActionPause   = 0;
    /**
     * Action values are plain ordinals, not bit flags, so they must not be combined.
     */
    int PerfActionResume  = 1;
    int PerfActionDrop    = 2;

    /**
     * Performs any required initialisation.
     */
    void init(IAnalyticsCallback backRef);

    /**
     * Performs any required de-initialisation.
     */
    void destroy();

    /**
     * Sets whether the user has opted out of targeted advertising.
     */
    void setEATargetedMarketing(boolean optedOut);
    /**
     * No parameter and no doc; SharedPreferencesAnalytics treats it as a no-op.
     */
    void shortcircuitEATargetedMarketingOff();

    /**
     * Takes no part in any shown implementation; SharedPreferencesAnalytics ignores it.
     */
    void setUserIdentifier(String userId);

    /**
     * Sets custom properties to be associated with all future analytics requests.
     */
    void setCustomProperties(Map<String, Object> propertyMap);

    /**
     * @return custom properties set by setCustomProperties
     */
    Map<String, Object> getCustomProperties();

    /**
     * Updates a single value in PSTable
     * @param value Name of the property set
     * @param flush If you need to immediately deliver the pstable value set this to true
     * @param ver If this value has changed then set a new version, empty for no version
     * @param category If you have relevant categories that apply to this value you can set the,
     *            is not used for prediction/reporting but can be visualised in the user timeline
     * @param catStart Start of a new category
     * @param catEnd End of a particular category
     *
     */
    void internal_updatePSValue(String value, boolean flush, String sessionId, String userId, String ver, String category,
                                String catStart, String catEnd);

    /**
     * Using a dedicated RID which we place on the pstable, update this with additional take in
     * amounts.
     *
     * @param externalId The internal RID referred to as RID in physical events or otherwise user id etc.
     * @param denomination The currency you support
     */
    void internal_setRevID(String externalId, String denomination, boolean flush);

    /**
     * User generated event with a time set by the client
     *
     * @param type Type of event
     * @param scene What scene
     * @param area What area
     * @param ver Which version of the event
     * @param extraInfo Extra info
     * @param extra replay extra info
     */
    void internal_perfEvent(String type, String scene, String area, String ver, String extraInfo, Map<String, Object> extra);

    /**
     * Track an advertisement event
     *
     * @param seat Ad network
     * @param exchange Exchange used e.g AdMob
     * @param placement Placement e.g placement0
     * @param adUnit Ad unit returned from the ad network
     * @param actFlags Various flags and actions, all ad issues, receives etc...
     *                 - &1 = availible
     *                 - &2 = impression
     */
    void internal_logEvent_adImpression(String seat, String exchange, String placement,
                                        String adUnit, BigDecimal price, Long actFlags,
                                        Map<String, ?> extra);

    /**
     * Amount is a double in USD; SharedPreferencesAnalytics converts it to whole cents before
     * adding to a stored lifetime total.
     */
    void internal_trackRevenueInUsd(double amountUsd, String product_id, String store, String paymentName,
                                    Map<String, ?> extra);

    /**
     * Record a trace of some event. Event is on the server labeled by the given category, action and label.
     * @param category string category e.g. "button"
     * @param action string action e.g. "click"
     * @param label sub-action e.g. "exit"
     * @param sublabel additional categorisation for debugging e.g. "/test/dir/file.js"
     * @param value integer e.g. version #
     * @param time timestamp of the event (may be null) e.g. unix timestamp
     */
    void logEvent(String category,
                  String action,
                  String label,
                  String sublabel,
                  Long value,
                  Long time,
                  Map<String, ?> extra);

    /**
     * Internal logging interface not directly exposed to client.
     */
    void internal_logEvent(String category,
                  String action,
                  String label,
                  String sublabel,
                  Long value,
                  Long time,
                  Map<String, ?> extra);

    /**
     * Records a CPU/memory performance entry for the analytics package.
     * @param extra extra data to include
     */
    void internal_logCpuEvent(Map<String, ?> extra);

    /**
     * Attribute events with more detailed information.
     *
     * @param key A key to identify the attribute within the context of the package, should be a refinement of the context
     * @param value Value of the given attribute
     * @param type The packages event context
     */
    void internal_pinpointAttribute(String key, String value, String type, Map<String, Object> extra);

    /**
     * SharedPreferencesAnalytics times sessions between onResume and onPause, so each pause should
     * follow a resume.
     */
    void onResume();
    void onPause();

    /**
     * Fetches performance logging values measured to date.
     * @return measured performance
     */
    PerfMeasure perfGetValues();

    /**
     * Marks the beginning of a sample of some logging statistics.
     * @param name sample name. Must be the same as the name in perf_sample_end to match up the entry.
     * @param performanceFlags performance measurements to collect
     * @param options extra data to pass through to the server
     */
    void perfSampleStart(String name, int performanceFlags, Map<String, ?> options);

    /**
     * Marks the end of a sample of some logging statistics.
     * @param name sample name. Must be the same as the name in perf_sample_start to match up the entry.
     * @param options extra data to pass through to the server
     */
    void perfSampleEnd(String name, Map<String, ?> options);

    /**
     * Instructs the analytics package to perform some action.
     * @param _type What action to perform
     * @return false in case of non supported operation
     */
    boolean perfSampleAction(String _type, int _mask);

    /**
     * @return the current geo location
     */
    GeoLocation getGeoLocation();
}
