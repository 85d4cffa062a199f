// Stand-in for the AWS Kinesis recorder: keeps saved records in a file of its folder up to the storage cap and
// hands them to a local sink (KinesisRecorder.sink; by default it prints them) when they are submitted.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class KinesisRecorder {
    /** Where submitted records go. */
    public interface Sink {
        void put(String streamName, byte[] data);
    }

    public static volatile Sink sink = new Sink() {
        @Override
        public void put(String streamName, byte[] data) {
            System.out.println("[kinesis] " + streamName + " " + new String(data, StandardCharsets.UTF_8));
        }
    };

    private final File mFile;
    private final KinesisRecorderConfig mConfig = new KinesisRecorderConfig();

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        if (directory == null || region == null || credentialsProvider == null) {
            throw new IllegalArgumentException("directory, region and credentials provider are required");
        }
        directory.mkdirs();
        mFile = new File(directory, "kinesis_records");
    }

    public KinesisRecorderConfig getKinesisRecorderConfig() {
        return mConfig;
    }

    /** One line per record: the stream name, a tab and the data in Base64. */
    public void saveRecord(byte[] data, String streamName) {
        byte[] line = (streamName + "\t" + Base64.encodeToString(data, Base64.NO_WRAP) + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (KinesisRecorder.class) {
            if (mFile.length() + line.length > mConfig.getMaxStorageSize()) {
                throw new AmazonClientException("Error saving record: storage of " + mConfig.getMaxStorageSize() + " bytes is full");
            }
            try {
                Files.write(mFile.toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new AmazonClientException("Error saving record", e);
            }
        }
    }

    /**
     * Nothing goes over the network, unlike the AWS recorder: lines reach sink in the order they
     * were saved, and the file is deleted only after all of them, so a sink that throws leaves
     * every record, even ones already passed on, to be passed again.
     */
    public void submitAllRecords() {
        synchronized (KinesisRecorder.class) {
            if (!mFile.exists()) {
                return;
            }
            try {
                List<String> lines = Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    int tab = line.indexOf('\t');
                    sink.put(line.substring(0, tab), Base64.decode(line.substring(tab + 1), Base64.NO_WRAP));
                }
            } catch (IOException e) {
                throw new AmazonClientException("Error reading records", e);
            }
            mFile.delete();
        }
    }
}
