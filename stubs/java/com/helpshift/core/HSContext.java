// Stand-in for the Helpshift SDK's context (see com.helpshift.Helpshift).
package com.helpshift.core;

import com.helpshift.Helpshift;

public class HSContext {
    public static boolean verifyInstall() {
        return Helpshift.installed;
    }
}
