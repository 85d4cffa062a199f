/*
 * Holds the five Cognito identity settings (account, identity pool, both role ARNs and region) as
 * final public fields set once by the constructor, which checks none of them, so any may be null.
 */
package com.nordanix.plugins.gluanalytics;

/**
 * AWS Cognito identity settings.
 */
public class AwsProperties {
    public final String accountId;
    public final String identityPoolId;
    public final String unauthenticatedRoleArn;
    public final String authenticatedRoleArn;
    public final String region;

    public AwsProperties(String accountId, String identityPoolId, String unauthenticatedRoleArn,
                         String authenticatedRoleArn, String region) {
        this.accountId = accountId;
        this.identityPoolId = identityPoolId;
        this.unauthenticatedRoleArn = unauthenticatedRoleArn;
        this.authenticatedRoleArn = authenticatedRoleArn;
        this.region = region;
    }
}
