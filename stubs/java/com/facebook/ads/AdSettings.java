// Stand-in for Meta Audience Network's AdSettings: keeps the data processing options.
package com.facebook.ads;

public class AdSettings {
    public static volatile String[] dataProcessingOptions;
    public static volatile int dataProcessingCountry;
    public static volatile int dataProcessingState;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
