/*
 * Runs queued tasks one after another in FIFO order, but only while the running flag is set. A new
 * queue starts suspended, because AtomicBoolean starts false, so tasks added before resume just
 * wait. Draining happens on whichever thread calls run, runOnUiThread or resume. UI tasks are only
 * posted to the main thread, so the next task may start before a posted one has finished.
 */
package csdk.glucustomersupport.util;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class GluTaskQueue
{
    private Queue<QueueObject> mQueue = new LinkedList<>();
    private AtomicBoolean mIsRunning = new AtomicBoolean();

    public void suspend()
    {
        mIsRunning.set(false);
    }

    public void resume()
    {
        mIsRunning.set(true);
        run();
    }

    public void run(Runnable runnable)
    {
        run(runnable, false);
    }

    public void runOnUiThread(Runnable runnable)
    {
        run(runnable, true);
    }

    private void run(Runnable runnable, boolean runOnUiThread)
    {
        QueueObject q = new QueueObject();
        q.runnable = runnable;
        q.runOnUiThread = runOnUiThread;
        synchronized (this)
        {
            mQueue.add(q);
        }
        run();
    }

    private void run()
    {
        // The flag is checked again before every task, so calling suspend from inside a task stops
        // the drain after that task. The lock is held only while polling, never while a task runs.
        while(mIsRunning.get())
        {
            QueueObject q = null;
            synchronized (this)
            {
                if (!mQueue.isEmpty())
                {
                    q = mQueue.poll();
                }
            }
            if (q == null)
            {
                break;
            }
            if (q.runOnUiThread)
            {
                GluUtil.runOnUIThread(q.runnable);
            }
            else
            {
                q.runnable.run();
            }
        }
    }

    private class QueueObject
    {
        public boolean runOnUiThread;
        public Runnable runnable;
    }
}
