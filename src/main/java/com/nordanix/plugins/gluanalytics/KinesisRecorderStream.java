/*
 * Saves analytics records to AWS Kinesis through a KinesisRecorder, after a per-stream frequency
 * throttle, and sends them when flush is called. Every step that touches the recorder or the
 * throttle config is posted to mHandler, so these steps run one at a time in post order on that
 * looper. create posts the recorder build first, so work posted after it returns finds mut_kinesis
 * set. canSendRecord decides which records are kept. It reads the record's JSON "n" and "req_id"
 * fields and keeps a "reqId|count" entry per stream name in SharedPreferences, so the throttle
 * count survives restarts.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stream that records analytics events on Kinesis.
 */
public class KinesisRecorderStream implements IRecordStream {
    /**
     * All Kinesis work runs on mHandler's looper, so mut_kinesis is only touched from that one
     * thread.
     */
    private final YLogger mLog;
    private final Handler mHandler;

    private KinesisRecorder mut_kinesis;

    /**
     * Each key is a lowercased "n" value from a record, not the Kinesis stream name passed to
     * saveRecord; each value has the form "reqId|count".
     */
    private static final String RECORDS_CACHE_FILE = "gluAnRecordsCache";
    private SharedPreferences mSharedPreferences;

    // Config for specific records
    private Map<String, Object> mConfigPutRecordsFrequency;
    private int mConfigPutRecordsDefaultFrequency;

    private KinesisRecorderStream(String name, Looper looper) {
        super();
        mLog = YLogger.create("Kinesis-" + name);
        mHandler = new Handler(looper);
    }

    public static IRecordStream create(final Context context, String name, Looper looper, final KinesisSharedCognito kinesisCognito, final String directory) {
        final KinesisRecorderStream ret = new KinesisRecorderStream(name, looper);
        // Because this build is the first task posted to the looper, saveRecord, flush and
        // setMaxStorageSize calls made after create returns run after mut_kinesis exists.
        ret.mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret.mut_kinesis = new KinesisRecorder(
                    context.getDir(directory, Context.MODE_PRIVATE),
                    kinesisCognito.getRegion(),
                    kinesisCognito.getAWSCredentialsProvider()
                );
            }
        });

        ret.mSharedPreferences = context.getSharedPreferences(RECORDS_CACHE_FILE, Context.MODE_PRIVATE);

        return ret;
    }

    @Override
    public void saveRecord(final String stream, final String record) {
        // Taken on the caller's thread, so the "ltn" value logged later is the time in
        // milliseconds that the record waited in the handler queue.
        final long saveStart = System.nanoTime();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final long now = System.nanoTime();
                try {
                    // The throttle check runs on the handler thread, so each read-then-write of a
                    // cached count happens without another save running between them.
                    boolean canSendRecord = canSendRecord(record);

                    if (canSendRecord) {
                        mut_kinesis.saveRecord(record.getBytes("UTF-8"), stream);
                        mLog.v("RECORDER.SAVE.OK", "str", stream, "v", record, "ltn", (now - saveStart) / 1000000);
                    }
                    else {
                        mLog.v("RECORDER.REJECTED", "str", stream, "v", record);
                    }
                } catch (UnsupportedEncodingException e) {
                    mLog.e("RECORDER.SAVE.ERROR", "m", "utf-8-unsupported", "str", stream, "v", record, "e", e);
                } catch (RuntimeException e) {
                    mLog.e("RECORDER.SAVE.ERROR", "m", "failed-to-save", "str", stream, "v", record, "e", e);
                }
            }
        });
    }

    /**
     * Posted like the recorder build, so it runs after it.
     */
    @Override
    public void setMaxStorageSize(final long maxStorageSize) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mut_kinesis != null) {
                    KinesisRecorderConfig config = mut_kinesis.getKinesisRecorderConfig();
                    if (config != null) {
                        config.withMaxStorageSize(maxStorageSize);
                    }
                }
            }
        });
    }

    @Override
    public void setRecordsFrequencyList(Map<String, Object> list, long defaultFrequency) {
        // The cast truncates the long to an int; a value outside the int range wraps.
        final int newDefaultFrequency = (int) defaultFrequency;
        Map<String, Object> newFrequency = null;
        if (list != null) {
            newFrequency = new HashMap<>();

            // Keys are lowercased with Locale.ENGLISH to match the lowercased "n" lookup in
            // canSendRecord. Keys that differ only in case collapse into one entry, and whichever
            // comes last in iteration wins.
            for (Map.Entry<String, Object> p : list.entrySet()) {
                newFrequency.put(p.getKey().toLowerCase(Locale.ENGLISH), p.getValue());
            }
        }
        final Map<String, Object> builtFrequency = newFrequency;
        // The map is built on the caller's thread and assigned whole on the handler thread, so the
        // throttle never sees a half-built map. A null list keeps the previous map, but the
        // default frequency is still replaced.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConfigPutRecordsDefaultFrequency = newDefaultFrequency;
                if (builtFrequency != null) {
                    mConfigPutRecordsFrequency = builtFrequency;
                }
            }
        });
    }

    @Override
    public void flush() {
        final long flushStart = System.nanoTime();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // "ltn" is the time the flush waited in the queue; "dt" is how long
                // submitAllRecords took. Both are in milliseconds.
                long dt = System.nanoTime();
                try {
                    mut_kinesis.submitAllRecords();
                    long now = System.nanoTime();
                    mLog.v("RECORDER.SUBMIT.OK", "dt",(now-dt)/1000000, "ltn",(dt-flushStart)/1000000);
                } catch (AmazonClientException e) {
                    // A failure caused by an unknown host, such as having no network, is logged at
                    // info level; any other client error is logged as an error.
                    final UnknownHostException unknownHost = Common.unknownHostCause(e);
                    if(unknownHost!=null){
                        mLog.i("RECORDER.SUBMIT.ERROR", "e", unknownHost.getMessage());
                    }
                    else {
                        mLog.e("RECORDER.SUBMIT.ERROR", "e", e);
                    }
                }
            }
        });
    }

    /**
     * Returns false when there is no entry for the stream or the entry has no '|'. Otherwise it
     * splits at the first '|', so "abc|3" gives the request id "abc" and a count of 3.
     */
    private boolean loadRecordCachedInfo(String stream, String[] reqIdOut, int[] countOut) {
        String str = mSharedPreferences.getString(stream, "");
        if (str.isEmpty()) {
            return false;
        }

        int pos = str.indexOf('|');
        if (pos == -1) {
            return false;
        }

        reqIdOut[0] = str.substring(0, pos);
        countOut[0] = Integer.parseInt(str.substring(pos + 1));

        return true;
    }

    private void storeRecordCachedInfo(String stream, String reqId, int count) {
        String str = reqId + "|" + count;

        mSharedPreferences.edit().putString(stream, str).apply();
    }

    /**
     * For a frequency N above 1, one record is kept per N records that share a req_id. With N = 3:
     * the first record stores a count of 1 and is sent, the second and third store 2 and 3 and are
     * rejected, and the fourth finds 3 (not below 3), resets to 1 and is sent. A new req_id always
     * resets the count to 1 and is sent.
     */
    private boolean canSendRecord(String record) {
        if (mConfigPutRecordsFrequency == null) {
            // No limitation
            return true;
        }

        // Skips JSON parsing when nothing is limited.
        if (mConfigPutRecordsFrequency.isEmpty() && mConfigPutRecordsDefaultFrequency == 1) {
            // Default frequency is 1 and there is no specific limit.
            // No limitation here
            return true;
        }

        Map<String, Object> data;
        try {
            // A record that cannot be parsed is sent rather than dropped.
            data = CollectionUtil.parseJsonObject(record);
        }
        catch (Exception e) {
            return true;
        }

        String reqId = ConfigUtil.getString(data, "req_id", "");
        String stream = ConfigUtil.getString(data, "n", "").toLowerCase(Locale.ENGLISH);

        // A record without a req_id or a name skips the throttle.
        if (reqId.isEmpty() || stream.isEmpty()) {
            return true;
        }

        // Looks up the record's lowercased name and falls back to the default frequency when that
        // name has no entry.
        int frequency = (int) ConfigUtil.getLong(mConfigPutRecordsFrequency, stream, mConfigPutRecordsDefaultFrequency);

        // A frequency of zero or less blocks every record with this name.
        if (frequency <= 0) {
            return false;
        }

        if (frequency == 1) {
            return true;
        }

        int[] countOut = new int[1];
        String[] reqIdOut = new String[1];

        if (!loadRecordCachedInfo(stream, reqIdOut, countOut)) {
            storeRecordCachedInfo(stream, reqId, 1);
            return true;
        }

        if (!reqIdOut[0].equals(reqId)) {
            storeRecordCachedInfo(stream, reqId, 1);
            return true;
        }

        int currentCount = countOut[0];

        if (currentCount < frequency) {
            storeRecordCachedInfo(stream, reqId, currentCount + 1);
            return false;
        }

        storeRecordCachedInfo(stream, reqId, 1);

        return true;
    }
}
