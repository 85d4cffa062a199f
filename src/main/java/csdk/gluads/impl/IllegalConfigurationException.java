/*
 * Unchecked exception for invalid configuration, with an optional message.
 */
package csdk.gluads.impl;

public class IllegalConfigurationException extends RuntimeException {

    public IllegalConfigurationException() {
        // Empty.
    }

    public IllegalConfigurationException(final String message) {
        super(message);
    }
}
