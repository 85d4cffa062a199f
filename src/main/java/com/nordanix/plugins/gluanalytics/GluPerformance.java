/*
 * Measures elapsed time, process memory and frame rate for named placements, and reports each
 * finished placement to IAnalytics as a performance event. A Choreographer frame callback counts
 * frames and refreshes mLatestFPS once per sample interval. A single-thread scheduled executor
 * runs SampleTask at the same interval, adding the current memory and capped FPS to every unpaused
 * sample. Samples live in mPerfSamples keyed by placement; the type bitmask selects time (1),
 * memory (2) and FPS (4). The constructor starts an APP_PERFORMANCE sample with all three, which
 * onPause reports and onResume restarts. internal_SetAnalytics must run before the first flush,
 * because flush calls mAnalytics without a check.
 */
package com.nordanix.plugins.gluanalytics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.Choreographer;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluPerformance implements IPerformance
{
    final String LOG_NAME_PERFORMANCE = "PERFORMANCE";
    final String LOG_EVENT_SOURCE_SDK = "SDK_STANDARD";
    final String APP_PERFORMANCE = "APP_PERFORMANCE";

    /**
     * Accumulators for one placement. Memory values are in MB, and timestamps and paused times are
     * in uptime milliseconds.
     */
    private class PerfSample
    {
        String placement;
        int type;
        double maxMemory;
        double startMemory;
        double endMemory;
        double totalMemory;
        double minFPS;
        double maxFPS;
        double lastFPS;
        double totalFPS;
        long sampleCount;
        double startTimeStamp;
        double preInitTime;
        Map<String, ?> userData;
        /**
         * A paused sample is skipped by SampleTask and reads as unavailable in perfGetValues.
         * isSuspended is set when the app pauses and is reported as is_suspended.
         */
        boolean isPaused;
        boolean isSuspended;
        double startPausedTimeStamp;
        /**
         * Sum of completed pauses in milliseconds, subtracted from the elapsed time.
         */
        double pausedTimeTotal;
    }

    class FrameTask implements Choreographer.FrameCallback
    {
        private Choreographer choreographer;

        public FrameTask()
        {
            try
            {
                // Choreographer.getInstance throws on a thread without a Looper. The catch retries
                // the lookup and start on the UI thread.
                choreographer = Choreographer.getInstance();
                start();
            }
            catch (Exception e)
            {
                mLog.e("PerfSample", "m", "GluPerformance is created in a thread without looper!");
                Common.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        choreographer = Choreographer.getInstance();
                        start();
                    }
                });
            }
        }

        public void start()
        {
            if (choreographer != null)
            {
                choreographer.postFrameCallback(this);
            }
        }

        public void end()
        {
            if (choreographer != null)
            {
                choreographer.removeFrameCallback(this);
            }
        }

        @Override
        public void doFrame(long frameTimeNanos)
        {
            // A zero mLastFrameTime means there is no baseline yet, as after construction or
            // onResume. That first frame only records the baseline.
            if (mLastFrameTime == 0)
            {
                mLastFrameTime = frameTimeNanos;
            }
            else
            {
                ++mFrameCount;
                // Frame times are nanoseconds and mSampleInterval is seconds. For example, 30
                // frames over 0.5 s gives 60 FPS, after which the count restarts.
                double passedTime = (frameTimeNanos - mLastFrameTime) * 1e-9;
                if (passedTime >= mSampleInterval)
                {
                    mLastFrameTime = frameTimeNanos;
                    mLatestFPS = mFrameCount / passedTime;
                    mFrameCount = 0;
                }
            }
            // Re-posting on every frame keeps the callback running until end() removes it.
            choreographer.postFrameCallback(this);
        }
    }

    class SampleTask implements Runnable
    {
        @Override
        public void run()
        {
            synchronized (lock)
            {
                // Returns early when there is nothing to sample or the app sample is stopped. The
                // memory query below then runs outside the lock.
                if (mPerfSamples.size() == 0 || !mRunning)
                {
                    return;
                }
            }

            double memory = getUsedMemory();
            // The measured rate is capped at the target, so no sample records more than
            // mTargetFrameRate.
            double fps = Math.min(mLatestFPS, mTargetFrameRate);
            synchronized (lock)
            {
                for (PerfSample sample : mPerfSamples.values())
                {
                    if (sample.isPaused)
                    {
                        continue;
                    }

                    // Counts every unpaused sample whatever its type. This count is the divisor
                    // for both the memory and FPS averages in flush.
                    sample.sampleCount += 1;

                    // check if memory sample wanted
                    if ((sample.type & 2) != 0)
                    {
                        sample.totalMemory += memory;
                        if (sample.maxMemory < memory)
                        {
                            sample.maxMemory = memory;
                        }
                    }

                    // check if fps sample wanted
                    if ((sample.type & 4) != 0)
                    {
                        sample.totalFPS += fps;
                        sample.lastFPS = fps;
                        if (sample.minFPS > fps)
                        {
                            sample.minFPS = fps;
                        }
                        if (sample.maxFPS < fps)
                        {
                            sample.maxFPS = fps;
                        }
                    }
                }
            }
        }
    }

    private ActivityManager mActivityManager;
    private IAnalytics mAnalytics;
    private final YLogger mLog = YLogger.create(this.getClass());
    /**
     * Seconds. doFrame compares it with seconds, and it is multiplied by 1000 for the executor
     * period.
     */
    private double mSampleInterval;
    private double mTargetFrameRate;
    private int mFrameCount;
    private long mLastFrameTime;
    private double mLatestFPS;
    private FrameTask mFrameTask;
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Guarded by lock; keys are placement names, so each placement has at most one live sample.
     */
    private HashMap<String, PerfSample> mPerfSamples;
    private boolean mDevBuild;
    private boolean mIsFirstLaunch;
    private boolean mHasVersionChanged;
    /**
     * True while an APP_PERFORMANCE sample is active between onResume/construction and
     * onPause/destroy.
     */
    private boolean mRunning;
    private final Object lock = new Object();

    /**
     * Set by perfSampleLogLaunchOverhead. Zero means no launch start was marked.
     */
    private static long preSDKLoadStartTimeStamp;

    /**
     * Pending launch-overhead sample, reported and cleared by internal_LogLaunchOverhead.
     */
    PerfSample mPreInitSample;

    public GluPerformance(Context context, double sampleInterval, double targetFrameRate, boolean devBuild,
                          double preInitTime, boolean isFirstLaunch, boolean hasVersionChanged)
    {
        mSampleInterval = sampleInterval;
        mTargetFrameRate = targetFrameRate;
        mPerfSamples = new HashMap<String, PerfSample>();
        mDevBuild = devBuild;
        mIsFirstLaunch = isFirstLaunch;
        mHasVersionChanged = hasVersionChanged;
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // sampler init
        mFrameCount = 0;
        mLastFrameTime = 0;
        // Seeded with the target, so samples taken before the first full interval read the target
        // rate.
        mLatestFPS = targetFrameRate;
        mFrameTask = new FrameTask();
        mExecutor = new ScheduledThreadPoolExecutor(1);
        // An interval of 0.5 s becomes a 500 ms period, with the first run immediately. An
        // interval under 1 ms truncates to 0, which scheduleAtFixedRate rejects.
        mExecutor.scheduleAtFixedRate(new SampleTask(), 0, (long) (mSampleInterval * 1000), TimeUnit.MILLISECONDS);
        mRunning = true;
        mPreInitSample = null;
        logPreBootSample(preInitTime);
        // sample the whole app with all measure types
        perfSampleStart(APP_PERFORMANCE, 7, null);
    }

    private double getUsedMemory()
    {
        // check used memory
        int pid = android.os.Process.myPid();
        int pids[] = new int[1];
        pids[0] = pid;
        android.os.Debug.MemoryInfo[] memoryInfoArray = mActivityManager.getProcessMemoryInfo(pids);
        // Total PSS is reported in KB, so 204800 KB becomes 200 MB.
        double memorySizeInMB = memoryInfoArray[0].getTotalPss() / 1024.0F;
        return memorySizeInMB;
    }

    @Override
    public void destroy()
    {
        if (mRunning)
        {
            perfSampleEnd(APP_PERFORMANCE, null);
            mRunning = false;
        }
        mFrameTask.end();
        mExecutor.shutdown();
    }

    @Override
    public void onResume()
    {
        // Clearing the counters keeps the paused gap from being measured as one long frame
        // interval. end() before start() avoids posting the callback twice.
        mFrameCount = 0;
        mLastFrameTime = 0;
        mFrameTask.end();
        mFrameTask.start();
        if (!mRunning)
        {
            mRunning = true;
            perfSampleStart(APP_PERFORMANCE, 7, null);
        }
        // resume auto-paused samples
        synchronized (lock)
        {
            // Only samples whose userData carries an autoPause key are resumed. Resuming one that
            // is not paused returns false and changes nothing.
            for (String placement : mPerfSamples.keySet())
            {
                PerfSample sample = mPerfSamples.get(placement);
                if (sample.userData != null && sample.userData.containsKey("autoPause"))
                {
                    perfSampleAction(placement, 1);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        if (mRunning)
        {
            // Reports and removes APP_PERFORMANCE, so the loop below never sees it.
            perfSampleEnd(APP_PERFORMANCE, null);
            mRunning = false;
        }
        mFrameTask.end();

        synchronized (lock)
        {
            // pause unfinished samples
            for (Map.Entry<String, PerfSample> entry : mPerfSamples.entrySet())
            {
                PerfSample sample = entry.getValue();
                // Every remaining sample is marked suspended, whether or not it auto-pauses.
                // onResume does not clear the mark.
                sample.isSuspended = true;
                if (sample.userData != null && sample.userData.containsKey("autoPause"))
                {
                    perfSampleAction(entry.getKey(), 0);
                }
            }
        }
    }

    @Override
    public void internal_SetAnalytics(IAnalytics analytics)
    {
        mAnalytics = analytics;
    }

    @Override
    public void internal_LogLaunchOverhead()
    {
        if (mPreInitSample != null)
        {
            flush(mPreInitSample);
            mPreInitSample = null;
        }
    }

    @Override
    public void perfSampleStart(String placement, int type, Map<String, ?> userData)
    {
        synchronized (lock)
        {
            // A second start for a live placement is ignored, and the first sample keeps its data.
            if (mPerfSamples.containsKey(placement))
            {
                mLog.e("PerfSampleStart", "m", "placement has already exist, ignored.", "placement", placement);
                return;
            }
        }

        PerfSample sample = new PerfSample();
        sample.placement = placement;
        sample.type = type;
        sample.userData = userData;

        // memory sampling
        sample.maxMemory = 0;
        sample.totalMemory = 0;
        if (mDevBuild)
        {
            // Start memory is read only in dev builds, since it costs a process memory query.
            sample.startMemory = getUsedMemory();
        }
        else
        {
            sample.startMemory = 0;
        }
        sample.endMemory = 0;

        // fps
        sample.minFPS = mTargetFrameRate;
        sample.maxFPS = 0;

        sample.totalFPS = 0;
        sample.lastFPS = 0;
        sample.sampleCount = 0;

        sample.startTimeStamp = SystemClock.uptimeMillis();
        sample.isSuspended = false;
        sample.isPaused = false;
        sample.startPausedTimeStamp = 0.0;
        sample.pausedTimeTotal = 0.0;
        sample.preInitTime = 0;

        synchronized (lock)
        {
            mPerfSamples.put(placement, sample);
        }
    }

    @Override
    public void perfSampleEnd(String placement, Map<String, ?> userData)
    {
        PerfSample sample;
        synchronized (lock)
        {
            if (!mPerfSamples.containsKey(placement))
            {
                mLog.e("PerfSampleEnd", "m", "placement is not exist, ignored.", "placement", placement);
                return;
            }

            sample = mPerfSamples.get(placement);
            // Removed under the lock before flushing, so SampleTask stops updating the sample.
            mPerfSamples.remove(placement);
        }

        // here we take the latest userData
        if (userData != null && userData.size() != 0)
        {
            sample.userData = userData;
        }

        if (mDevBuild)
        {
            sample.endMemory = getUsedMemory();
        }
        else
        {
            sample.endMemory = 0;
        }

        flush(sample);
    }

    /**
     * Returns the current measures of the APP_PERFORMANCE sample:
     * average, last, min and max fps, start, max and current memory,
     * and milli seconds since performance logging started.
     * Values that are not available are -1.
     */
    @Override
    public PerfMeasure perfGetValues()
    {
        PerfMeasure pm = new PerfMeasure();
        boolean contains = mPerfSamples.containsKey(APP_PERFORMANCE);
        PerfSample appPerformance = mPerfSamples.get(APP_PERFORMANCE);
        // averageFPS stays -1 while sampleCount is still 0, right after a start.
        if (contains && (appPerformance.type & 4) != 0 &&  !appPerformance.isPaused) {
            // For example, totalFPS 180 over 3 samples gives 60.
            pm.averageFPS = appPerformance.sampleCount != 0 ? appPerformance.totalFPS / (double) appPerformance.sampleCount : -1;
            pm.lastFPS = appPerformance.lastFPS;
            pm.minFPS = appPerformance.minFPS;
            pm.maxFPS = appPerformance.maxFPS;
        }
        else
        {
            pm.averageFPS = -1;
            pm.lastFPS = -1;
            pm.minFPS = -1;
            pm.maxFPS = -1;
        }
        if (contains && (appPerformance.type & 2) != 0 &&  !appPerformance.isPaused) {
            pm.startMem = appPerformance.startMemory;
            pm.maxMem = appPerformance.maxMemory;
            pm.currentMem = getUsedMemory();
        }
        else
        {
            pm.startMem = -1;
            pm.maxMem = -1;
            pm.currentMem = -1;
        }
        if (contains && (appPerformance.type & 2) != 0 &&  !appPerformance.isPaused) {
            // Completed pauses are subtracted; the sample cannot be paused here because paused
            // samples take the else branch.
            pm.time = SystemClock.uptimeMillis() - appPerformance.startTimeStamp - appPerformance.pausedTimeTotal;
        }
        else
        {
            pm.time = -1;
        }
        return pm;
    }


    @Override
    public boolean perfSampleAction(String placement, int action) {
        if (!mPerfSamples.containsKey(placement))
        {
            return false;
        }
        PerfSample sample = mPerfSamples.get(placement);
        // 0 pauses, 1 resumes and 2 discards without reporting. Any other action returns true and
        // changes nothing. Pausing at 1000 ms and resuming at 1500 ms adds 500 ms to
        // pausedTimeTotal.
        switch(action) {
            case 0: // pause
                if (sample.isPaused)
                {
                    return false;
                }
                sample.isPaused = true;
                sample.startPausedTimeStamp = SystemClock.uptimeMillis();
                break;
            case 1: // resume
                if (!sample.isPaused)
                {
                    return false;
                }
                sample.isPaused = false;
                sample.pausedTimeTotal += SystemClock.uptimeMillis() - sample.startPausedTimeStamp;
                break;
            case 2: // discard
                synchronized (lock)
                {
                    mPerfSamples.remove(placement);
                }
                break;
        }
        return true;
    }

    // marks the start of the launch overhead measurement
    public static void perfSampleLogLaunchOverhead()
    {
        preSDKLoadStartTimeStamp = SystemClock.uptimeMillis();
    }

    public void logPreBootSample( double preInitTime )
    {
        // Nothing is recorded unless a launch start was marked or a positive preInitTime was
        // given.
        if (preSDKLoadStartTimeStamp == 0 && !(preInitTime > 0))
        {
            return;
        }
        mPreInitSample = new PerfSample();
        mPreInitSample.placement = "LAUNCH_OVERHEAD";
        mPreInitSample.userData = null;
        mPreInitSample.type = 1;
        if( preInitTime > 0 ) {
            // preInitTime is given in seconds and takes precedence over the marked timestamp, so
            // 1.5 becomes 1500 ms.
            mPreInitSample.preInitTime = preInitTime * 1000.0;
        }
        else {
            mPreInitSample.startTimeStamp = preSDKLoadStartTimeStamp;
        }
        mPreInitSample.isSuspended = false;
    }

    // flush a performance sample out
    private void flush(PerfSample sample)
    {
        if (sample == null)
        {
            return;
        }

        Map<String, Object> params;
        if (sample.userData == null)
        {
            params = new HashMap<String, Object>();
        }
        else
        {
            // Global params go into a new HashMap copy, so the sample's userData map is not
            // modified.
            params = new HashMap<String, Object>(sample.userData);
        }

        // add some global params
        if (mIsFirstLaunch)
        {
            params.put("isFirstLaunch", "true");
        }
        if (mHasVersionChanged)
        {
            params.put("wasVersionUpdated", "true");
        }


        if ((sample.type & 2) != 0)
        {
            if (mDevBuild)
            {
                params.put("start_mem", sample.startMemory);
                params.put("end_mem", sample.endMemory);
            }
            // Without periodic samples, dev builds fall back to start and end memory. Start 100
            // and end 140 give max_mem 140 and avg_mem 120.
            if (sample.sampleCount != 0)
            {
                params.put("max_mem", sample.maxMemory);
                params.put("avg_mem", sample.totalMemory / (double) sample.sampleCount);
            }
            else if (mDevBuild)
            {
                params.put("max_mem", Math.max(sample.startMemory, sample.endMemory));
                params.put("avg_mem", (sample.startMemory + sample.endMemory) * 0.5);
            }
        }
        // FPS fields are reported only when at least one periodic sample was taken.
        if ((sample.type & 4) != 0 && sample.sampleCount != 0)
        {
            params.put("min_fps", sample.minFPS);
            params.put("avg_fps", sample.totalFPS / (double) sample.sampleCount);
            params.put("target_fps", mTargetFrameRate);
        }

        if ((sample.type & 1) != 0)
        {
            if (sample.preInitTime > 0)
            {
                params.put("time_ms", sample.preInitTime);
            }
            else
            {
                // Elapsed time subtracts both completed pauses and any pause still running. Start
                // 1000, now 5000, 500 ms of completed pauses and a pause since 4500 give 3000 ms.
                double now = SystemClock.uptimeMillis();
                double pausedNow = sample.isPaused ? now - sample.startPausedTimeStamp : 0;
                params.put("time_ms", (now - sample.startTimeStamp - sample.pausedTimeTotal - pausedNow));
            }
            if (sample.isSuspended)
            {
                params.put("is_suspended", true);
            }
        }

        // The type bitmask is sent as its decimal string, for example "7".
        mAnalytics.internal_perfEvent(sample.placement, LOG_NAME_PERFORMANCE, String.valueOf(sample.type), null, LOG_EVENT_SOURCE_SDK, params);
    }
}
