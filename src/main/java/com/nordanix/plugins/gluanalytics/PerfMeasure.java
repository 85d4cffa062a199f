/*
 * Plain mutable holder for time, memory and FPS counters; every field starts at 0.0.
 */
package com.nordanix.plugins.gluanalytics;

/**
 * Holds performance counters.
 */
@SuppressWarnings("UnusedDeclaration")
public class PerfMeasure {
    public double time;
    public double startMem;
    public double currentMem;
    public double maxMem;
    public double averageFPS;
    public double minFPS;
    public double maxFPS;
    public double lastFPS;
}
