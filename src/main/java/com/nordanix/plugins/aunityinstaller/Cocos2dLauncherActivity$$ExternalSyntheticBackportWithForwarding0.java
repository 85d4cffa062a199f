/*
 * An empty final class with no fields or methods.
 */
package com.nordanix.plugins.aunityinstaller;

public final class Cocos2dLauncherActivity$$ExternalSyntheticBackportWithForwarding0 {
}
