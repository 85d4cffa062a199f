// Stand-in for the Helpshift SDK's authentication-failure reason (see Helpshift); the stand-in never fails one.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
}
