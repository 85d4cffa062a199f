/*
 * Checks that a notification consumed before the manager's background setup has run is still
 * stored. A single-thread pool is blocked by a task waiting on a latch, so whatever the manager
 * queues on it cannot run yet. The test calls consume, releases the latch and waits for a no-op
 * task, which on a single thread means every earlier task has finished. Finally it reads the NOTIF
 * table through SqlHelper.
 */
package csdk.gluiap.notification;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import csdk.gluiap.util.SqlHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    @Test
    public void aNotificationConsumedBeforeTheSetupHasRunIsKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // There is only one thread, so a blocked task holds back every task queued after it, in
        // order.
        ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        // This task occupies the only thread until busy.countDown(), holding back the manager's
        // setup.
        pool.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        NotificationManager notifications = new NotificationManager(context, new HashMap<>(), "google", pool);

        // the pool has not set the database up yet
        notifications.consume("player-1", "passthrough-1");
        busy.countDown();
        // A single-thread executor runs its tasks in order, so when this empty task completes,
        // everything queued before it has run; the 5-second limit stops a stuck pool from hanging
        // the test.
        pool.submit(() -> { }).get(5, TimeUnit.SECONDS);
        pool.shutdownNow();

        SqlHelper db = new SqlHelper(context);
        // The table's columns p and u are declared as text before the rows the manager wrote are
        // read back.
        db.createTable("NOTIF", new String[]{"p", "u"}, new String[]{"TEXT", "TEXT"});
        List<Map<String, Object>> rows = db.query("NOTIF", null);
        // Exactly one row must hold both the passthrough and the user, so the early consume was
        // neither lost nor stored twice.
        assertEquals(1, rows.size());
        assertEquals("passthrough-1", rows.get(0).get("p"));
        assertEquals("player-1", rows.get(0).get("u"));
    }
}
