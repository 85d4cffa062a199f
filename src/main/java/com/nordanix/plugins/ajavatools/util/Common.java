/*
 * Static helpers for the tools code. requireNotNull reports the parameter name, giving, for
 * example, "activity == null".
 */
package com.nordanix.plugins.ajavatools.util;

public class Common {

    public static void requireNotNull(Object obj, String name) {
        if (obj == null) {
            throw new IllegalArgumentException(name + " == null");
        }
    }

    /**
     * Always throws; the return type lets callers write "throw propagate(e)".
     */
    public static RuntimeException propagate(Throwable exception) {
        // Error is tested first. Errors and RuntimeExceptions keep their type, and only checked
        // exceptions get wrapped.
        if (exception instanceof Error) {
            throw (Error) exception;
        } else if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        } else {
            throw new RuntimeException(exception);
        }
    }
}
