/*
 * Sends each message two ways: it is appended to a static rolling buffer capped at 800 characters,
 * and it is written to Android's Log under a tag taken from the calling class. Every public method
 * buffers first and then calls logWithLevel, which finds the caller at a fixed stack depth.
 * Verbose and debug output reaches Log only after enableDebugLogs(true), but it is always
 * buffered. getLoggedMessages reads the buffer and resetLoggedMessages empties it.
 */
package com.draratix.android.sdk.utility;

import android.util.Log;

/**
 * Logs statements to the device logging framework. Also stores logged statements
 * in a buffer that can be retrieved by calling {@link #getLoggedMessages()}.
 */
public class DraraTixLog {
    private DraraTixLog() {
        throw new AssertionError("No instances.");
    }

    /**
     * A StringBuffer containing the most recent statements that have been logged via this class.
     */
    private static StringBuffer messageBuffer = new StringBuffer();
    /**
     * Read on every v and d call; i, w and e ignore it and always write to Log.
     */
    private static boolean debugLogsEnabled = false;

    public static void v(String message) {
        appendMessage(message);
        if (debugLogsEnabled) {
            logWithLevel(message, 0);
        }
    }

    public static void d(String message) {
        appendMessage(message);
        if (debugLogsEnabled) {
            logWithLevel(message, 1);
        }
    }

    public static void i(String message) {
        appendMessage(message);
        logWithLevel(message, 2);
    }

    public static void w(String message) {
        appendMessage(message);
        logWithLevel(message, 3);
    }

    public static void e(String message) {
        appendMessage(message);
        logWithLevel(message, 4);
    }

    public static void e(Throwable throwable) {
        // The full stack trace text is both buffered and logged, so one error can push most older
        // messages out of the 800-character buffer.
        String trace = Log.getStackTraceString(throwable);
        appendMessage(trace);
        logWithLevel(trace, 4);
    }

    public static void i(String message, Throwable throwable) {
        // The buffer gets the message plus throwable.toString(), while Log gets the message plus
        // the full stack trace on a new line.
        appendMessageWithThrowable(message, throwable);
        logWithLevel(message + "\n" + Log.getStackTraceString(throwable), 2);
    }

    public static void w(String message, Throwable throwable) {
        appendMessageWithThrowable(message, throwable);
        logWithLevel(message + "\n" + Log.getStackTraceString(throwable), 3);
    }

    public static void e(String message, Throwable throwable) {
        appendMessageWithThrowable(message, throwable);
        logWithLevel(message + "\n" + Log.getStackTraceString(throwable), 4);
    }

    /**
     * Logs the message tagged with the simple class name of the caller and
     * followed by the caller's stack trace element.
     *
     * @param message - the message to log
     * @param level   - 0 verbose, 1 debug, 2 info, 3 warn, 4 error
     */
    private static void logWithLevel(String message, int level) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Index 4 is read as the frame of the code that called the public logging method. This
        // holds only while logWithLevel is called directly from those methods; another wrapper in
        // between would tag the wrong caller.
        StackTraceElement logInfo = trace[4];

        // For a class name such as com.example.Outer$Inner, start falls just after the last dot
        // and end at the last $, giving the tag Outer; without a $, the whole simple name is used.
        int start = logInfo.getClassName().lastIndexOf(".") + 1;
        int end = logInfo.getClassName().lastIndexOf("$");

        if (end == -1) {
            end = logInfo.getClassName().length();
        }

        String className = logInfo.getClassName().substring(start, end);

        // Each case appends " ---- @ " and the caller frame's text to the message; a level outside
        // 0 to 4 reaches the default case and writes nothing.
        switch (level) {
        case 0:
            Log.v(className, message + " ---- @ " + logInfo.toString() + "\n");
            break;
        case 1:
            Log.d(className, message + " ---- @ " + logInfo.toString() + "\n");
            break;
        case 2:
            Log.i(className, message + " ---- @ " + logInfo.toString() + "\n");
            break;
        case 3:
            Log.w(className, message + " ---- @ " + logInfo.toString() + "\n");
            break;
        case 4:
            Log.e(className, message + " ---- @ " + logInfo.toString() + "\n");
            break;
        default:
            break;
        }
    }

    /**
     * Appends a logged message to the {@link #messageBuffer} with a new line
     * character separating it from the last logged message. Old messages are
     * truncated when the size of the buffer exceeds 800 characters.
     * This method should be called at the beginning of each logger method
     * rather than in the {@link #logWithLevel(java.lang.String, int) log} method
     * because it can store all messages, not just messages with a particular
     * level.
     *
     * @param message the message to append to the buffer
     */
    private static void appendMessage(String message) {
        // The newline is added here, so the buffer holds one message per line until trimming cuts
        // into the oldest one.
        messageBuffer.append(message + "\n");

        trimMessageBuffer();
    }

    /**
     * Appends a message to the buffer with an appended error message string
     * representing the given throwable.
     *
     * @param message   the message to append to the buffer
     * @param throwable the throwable to log in string format
     */
    private static void appendMessageWithThrowable(String message, Throwable throwable) {
        messageBuffer.append(message + " " + throwable.toString() + "\n");

        trimMessageBuffer();
    }

    /**
     * Checks whether the buffer has reached it's maximum size and truncates if it has.
     */
    private static void trimMessageBuffer() {
        // Keeps only the newest 800 characters: at length 850 the first 50 are deleted, which can
        // leave a partial message at the start.
        synchronized (messageBuffer) {
            if (messageBuffer.length() > 800) {
                messageBuffer.delete(0, messageBuffer.length() - 800);
            }
        }
    }

    public static String getLoggedMessages() {
        return messageBuffer.toString();
    }

    public static void resetLoggedMessages() {
        messageBuffer.delete(0, messageBuffer.length());
    }

    /**
     * Logs a large string at debug level in chunks of 4,000 characters.
     *
     * @param message A message that may be more than 4,000 characters.
     */
    public static void longDebugLog(String message) {
        // Splits recursively: a 9,500-character message goes to d as 4,000, 4,000 and 1,500
        // characters, each one also buffered and gated by the debug flag.
        if (message.length() > 4000) {
            DraraTixLog.d(message.substring(0, 4000));
            longDebugLog(message.substring(4000));
        } else {
            DraraTixLog.d(message);
        }
    }

    /**
     * Sets the static flag for all later v and d calls on every thread.
     */
    public static void enableDebugLogs(boolean enabled) {
        debugLogsEnabled = enabled;
    }
}
