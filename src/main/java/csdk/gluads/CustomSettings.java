/*
 * Optional ad settings; DEFAULT is a shared instance with tapjoyConnectState unset.
 */
package csdk.gluads;

import csdk.gluads.tapjoy.TapjoyConnectState;

public class CustomSettings {

    public TapjoyConnectState tapjoyConnectState;

    public static CustomSettings DEFAULT = new CustomSettings();
}
