/*
 * af$6$3 is a subclass of ir. Its ﾒ() calls af.access$36100 on the enclosing instance, then, if
 * ﻐ.val$ｋ is set, calls that object's ﾒ() and passes any exception to kd.ｋ with two strings built
 * by the private method ﾇ. ﾇ builds them from the static table ﻛ (or ﮐ when ﻛ is null) and the
 * static int fields, keeping its running state in fields of o while it holds the lock on o.ﺙ.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;

final class af$6$3 extends ir {
    private af$6 ﻐ;

    /**
     * Keeps the enclosing af$6 whose this$0 and val$ｋ are read by ﾒ().
     */
    af$6$3(af$6 outerInstance) {
        this.ﻐ = outerInstance;
    }

    @Override
    public final void ﾒ() {
        // state counters; their results are not used
        int zero = 2 % 2;
        int next = ﱟ + 111;
        ﱡ = next % 128;
        int parity = next % 2;
        // This call always runs first; the val$ｋ call follows only when val$ｋ is non-null.
        af.access$36100(ﻐ.this$0);
        if (ﻐ.val$ｋ != null) {
            int nextInner = ﱡ + 109;
            ﱟ = nextInner % 128;
            int parityInner = nextInner % 2;
            // An exception from val$ｋ.ﾒ() goes to kd.ｋ instead of propagating out of ﾒ().
            try {
                ﻐ.val$ｋ.ﾒ();
            } catch (Exception e) {
                kd.ｋ(ﾇ(TextUtils.indexOf("", "", 0, 0) + 284125767, (short) Color.green(0), -167662862 - (ViewConfiguration.getMinimumFlingVelocity() >> 16),
                        (byte) (Color.red(0) - 72), Color.blue(0) - 18).intern(),
                        ﾇ(Color.blue(0) + 284125775, (short) TextUtils.indexOf("", "", 0, 0), TextUtils.lastIndexOf("", '0', 0, 0) - 167662857,
                                (byte) (TextUtils.indexOf("", "", 0) + 85), 5 - (android.os.Process.getThreadPriority(0) + 20 >> 6)).intern(),
                        e, false, false, true);
            }
        }
    }

    /**
     * ﱟ and ﱡ are only ever set to values taken modulo 128, so they stay within 0–127; starting
     * from 1, the first call sets ﱡ to 112.
     */
    private static int ﱟ = 1;
    private static int ﱡ;
    private static short[] ﮐ;
    private static byte[] ﻛ = {-88, 66, 77, 67, -75, -77, 75, -107, -86, 83, -96, 90, -84, -87, 86, -85, 121, -128, -86,
            26, -77, -109, 83, 92, -70, 100, -76, -93, 92, -89, 6, -25, 80, 28, -5, 86, -88, 85, 120, 0, 0};
    private static int ｋ = 167662927;
    private static int ﾇ = 27;
    private static int ﾒ = -284125767;

    /**
     * The first char is partition + ｋ; each of the next offset − 1 chars is the previous char plus
     * a table entry, taken backward from o.ﻐ, shifted by length and XORed with expected. offset is
     * outSize + ﾇ unless that sum is -1, in which case it is read from the table at salt + ﾒ. A
     * non-positive offset returns an empty string.
     */
    private static String ﾇ(int salt, short length, int partition, byte expected, int outSize) {
        // The working values live in static fields of o, so holding this lock keeps concurrent
        // calls from overwriting each other's state.
        synchronized (o.ﺙ) {
            StringBuilder output = new StringBuilder();
            int offset = outSize + ﾇ;
            boolean fallback = offset == 0xFFFFFFFF;
            if (fallback) {
                byte[] rawArr = ﻛ;
                if (rawArr != null) {
                    offset = (byte) (rawArr[salt + ﾒ] + ﾇ);
                } else {
                    offset = (short) (ﮐ[salt + ﾒ] + ﾇ);
                }
            }

            if (offset > 0) {
                o.ﻐ = offset - 2 + salt + ﾒ + (fallback ? 1 : 0);
                o.ﻛ = expected;
                o.ﾇ = (char) (partition + ｋ);
                output.append(o.ﾇ);
                o.ｋ = o.ﾇ;
                for (o.ﾒ = 1; o.ﾒ < offset; o.ﾒ++) {
                    if (ﻛ != null) {
                        o.ﾇ = (char) (o.ｋ + ((byte) ((ﻛ[o.ﻐ--]) + length) ^ o.ﻛ));
                    } else {
                        o.ﾇ = (char) (o.ｋ + ((short) ((ﮐ[o.ﻐ--]) + length) ^ o.ﻛ));
                    }
                    output.append(o.ﾇ);
                    o.ｋ = o.ﾇ;
                }
            }

            return output.toString();
        }
    }
}
