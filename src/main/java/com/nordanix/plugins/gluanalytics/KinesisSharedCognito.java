/*
 * Builds one AWS region and one Cognito credentials provider from AwsProperties, so several
 * Kinesis streams can share them through the getters. The constructor also turns off AWS SDK
 * logging for the whole process. It first tries a caching provider, which needs the Android
 * context. If building that provider throws, it uses a non-caching provider that takes the same
 * identifiers.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.logging.LogFactory;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages an AWS Cognito provider that can be shared between Kinesis streams.
 */
public class KinesisSharedCognito {
    private final YLogger mLog;
    private Regions mRegion;
    private AWSCredentialsProvider mCognitoCredentialsProvider;

    public KinesisSharedCognito(Context context, AwsProperties props) {
        // Disable AWS logging
        Logger.getLogger("com.amazonaws").setLevel(Level.OFF);
        LogFactory.setLevel(LogFactory.Level.OFF);

        mLog = YLogger.create("SharedCognito");

        // Resolved before either provider is built, because both constructors take it; an unknown
        // region name makes Regions.fromName throw, before any provider exists.
        mRegion = Regions.fromName(props.region);

        // Aws Credentials
        try {
            mCognitoCredentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    props.accountId,
                    props.identityPoolId,
                    props.unauthenticatedRoleArn,
                    props.authenticatedRoleArn,
                    mRegion);
        } catch (Exception e) {
            // Fall back to a non-caching provider
            mLog.e("INIT.ERROR", "e", e);

            mCognitoCredentialsProvider = new CognitoCredentialsProvider(
                    props.accountId,
                    props.identityPoolId,
                    props.unauthenticatedRoleArn,
                    props.authenticatedRoleArn,
                    mRegion);
        }
    }

    public Regions getRegion() {
        return mRegion;
    }

    public AWSCredentialsProvider getAWSCredentialsProvider() {
        return mCognitoCredentialsProvider;
    }
}
