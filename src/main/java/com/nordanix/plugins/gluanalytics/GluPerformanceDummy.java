/*
 * Implements IPerformance with no behaviour: each method does nothing, perfGetValues returns a
 * fresh PerfMeasure, and perfSampleAction always reports true.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public class GluPerformanceDummy implements IPerformance
{
  public void destroy() {
  }

  public void onResume() {
  }

  public void onPause()  {
  }

  public void internal_SetAnalytics(IAnalytics analytics)  {
  }

  public void internal_LogLaunchOverhead() {
  }

  public void perfSampleStart(String placement, int type, Map<String, ?> userData) {
  }

  public void perfSampleEnd(String placement, Map<String, ?> userData) {
  }

  public PerfMeasure perfGetValues()  {
    PerfMeasure pm = new PerfMeasure();
    return pm;
  }

  public boolean perfSampleAction(String string, int action)  {
    return true;
  }
}
