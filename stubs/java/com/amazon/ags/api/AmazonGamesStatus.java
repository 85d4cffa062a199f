// Stand-in for Amazon GameCircle's AmazonGamesStatus.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    INITIALIZING, SERVICE_CONNECTED, SERVICE_DISCONNECTED, CANNOT_AUTHORIZE, NOT_AUTHENTICATED
}
