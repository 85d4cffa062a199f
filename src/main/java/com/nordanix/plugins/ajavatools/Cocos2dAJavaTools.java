package com.nordanix.plugins.ajavatools;

/**
 * The tools as the Cocos2d game uses them: creating it starts AJavaTools in the given environment.
 */
public class Cocos2dAJavaTools
{
    public Cocos2dAJavaTools(AJavaToolsPlatformEnvironment environment, boolean debug)
    {
        AJavaTools.init(environment, null, debug);
    }

    /** Waits for the advertising id lookup; "" when it failed. */
    public String getDirectAdvertisingId()
    {
        return AJavaTools.getAdvertisingId();
    }

    public boolean getAdvertisingIdOptOutFlag()
    {
        return AJavaTools.getAdvertisingIdOptOutFlag();
    }
}
