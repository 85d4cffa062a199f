package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * A dummy implementation of the RecorderStream. This implementation does nothing.
 */
public class DummyRecorderStream implements IRecordStream {
    @Override
    public void saveRecord(String id, String record) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void setMaxStorageSize(long maxBytes) {
    }

    @Override
    public void setRecordsFrequencyList(Map<String, Object> recordsFrequencyList, long maxFrequencyPerWorker) {
    }
}
