// Stand-in for the Helpshift SDK's exception for an OS version it does not support (see Helpshift).
package com.helpshift;

public class UnsupportedOSVersionException extends Exception {
}
