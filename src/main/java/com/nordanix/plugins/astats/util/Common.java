package com.nordanix.plugins.astats.util;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class Common {

	private Common() {
		//No direct instances for you!
	}
	
	/**
	 * Given a String, if the String is null or an empty string, return null
	 */
	public static String emptyToNull(String s) {
	    // A null input stays null; only a zero-length string is changed into null.
	    return (s != null && s.length() <= 0 ? null : s);
	}
	
	/**
	 * Common method for propagating an exception out to the user. This throws the exception, wrapping
	 * it as {@link RuntimeException} if it is a checked exception.
	 */
	public static RuntimeException propagate(Throwable throwable) {
	    // Errors are rethrown as they are, never wrapped.
	    throwIfFatal(throwable);
	    if (throwable instanceof RuntimeException) {
	        throw (RuntimeException) throwable;
	    }
	    // Checked exceptions are wrapped; the declared return value is never reached, but lets
	    // callers write "throw propagate(e)".
	    throw new RuntimeException(throwable);
	}
	
	/**
	 * Throws a new exception if {@code expression} is false.
	 */
	public static void require(boolean expression) {
	    if (!expression) {
	        throw new IllegalArgumentException();
	    }
	}

	/**
	 * Throws a new exception if {@code expression} is false with the given
	 * message.
	 */
	public static void require(boolean expression, String message) {
	    if (!expression) {
	        // A null message gives an exception with no detail text.
	        throw (message == null ? new IllegalArgumentException() : new IllegalArgumentException(message));
	    }
	}
	
    /**
     * Rethrows the throwable if it is an {@link Error}.
     */
    public static void throwIfFatal(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
    }

}
