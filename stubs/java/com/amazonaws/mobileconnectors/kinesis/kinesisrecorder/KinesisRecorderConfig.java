// Stand-in for the AWS Kinesis recorder's settings: the storage cap (5 MiB unless set).
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {
    private volatile long mMaxStorageSize = 5L * 1024 * 1024;

    public KinesisRecorderConfig withMaxStorageSize(long maxStorageSize) {
        mMaxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return mMaxStorageSize;
    }
}
