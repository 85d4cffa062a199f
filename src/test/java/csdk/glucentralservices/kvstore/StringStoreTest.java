/*
 * Checks StringStore's lifetime rule. Setting "*init" to a plug-in name registers that plug-in,
 * and "*destroy" unregisters it. Stored values read back until the last registered plug-in is
 * gone, and after that they read as null.
 */
package csdk.glucentralservices.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringStoreTest {
    @Test
    public void valuesLiveWhileAnyPluginIsInitialized() {
        StringStore.set("*init", "gluiap");
        StringStore.set("*init", "gluads");
        // A duplicate init counts once: the single destroy of gluads below is enough, so gluiap
        // alone keeps the values alive.
        StringStore.set("*init", "gluads");
        StringStore.set("*init", "unknown");
        StringStore.set("AnalyticsID", "a-1");
        assertEquals("a-1", StringStore.get("AnalyticsID"));
        // The "*init" key acts as a command, not a stored value, so reading it gives null.
        assertNull(StringStore.get("*init"));

        StringStore.set("*destroy", "gluads");
        assertEquals("a-1", StringStore.get("AnalyticsID"));
        StringStore.set("*destroy", "unknown");
        assertEquals("a-1", StringStore.get("AnalyticsID"));

        StringStore.set("*destroy", "gluiap");
        assertNull(StringStore.get("AnalyticsID"));
    }
}
