package com.nordanix.plugins.aunityinstaller.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the level of the plug-ins' loggers: everything in a debug build, information and above
 * otherwise.
 */
public class LoggingUtils {

    public static void initLoggers(boolean debug) {
        Level level = debug ? Level.ALL : Level.INFO;
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(level);
        }
    }
}
