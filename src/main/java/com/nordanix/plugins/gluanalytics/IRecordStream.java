package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * A stream of JSON records that are kept until flushed to their destination.
 */
public interface IRecordStream {
    void saveRecord(String stream, String record);

    void flush();

    void setMaxStorageSize(long maxBytes);

    /**
     * Sends one record in every N of a record type (its "n"), N from the list or the default.
     */
    void setRecordsFrequencyList(Map<String, Object> recordsFrequencyList, long defaultFrequency);
}
