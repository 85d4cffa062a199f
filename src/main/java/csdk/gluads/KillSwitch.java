package csdk.gluads;

import java.util.concurrent.Future;

/**
 * Kill switch which maps to which networks should be enabled or disabled.
 */
public class KillSwitch {
    /**
     * Shared instance with every future left null; callers reading a field must handle null.
     */
    public static final KillSwitch DEFAULT = new KillSwitch();

    /**
     * When AppLovin should not be used for advertisements display.
     */
    public Future<?> appLovinEnabled;

    /**
     * When IronSource should not be used for advertisements display.
     */
    public Future<?> ironSourceEnabled;

    /**
     * When Tapjoy should not be used for advertisements display.
     */
    public Future<?> tapjoyEnabled;
}
