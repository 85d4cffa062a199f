package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * Performance sampling split out of IAnalytics; results are passed to the analytics set through
 * internal_SetAnalytics.
 */
public interface IPerformance {
    /**
     * Internal functionality not directly exposed to client.
     */
    void internal_SetAnalytics(IAnalytics strategy);

    /**
     * Mirror the activity lifecycle so sampling can pause while the app is in the background.
     */
    void onResume();
    void onPause();

    void destroy();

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
     * Internal only; records the cost of launch, not exposed to clients.
     */
    void internal_LogLaunchOverhead();

}
