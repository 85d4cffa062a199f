/*
 * Lets a worker thread block until a set number of release calls arrive, keeping the first
 * non-null error they report. create must come first: before any create, await returns at once and
 * release only records the error.
 */
package csdk.gluiap.util;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class Signal {
    private Exception mError;
    private CountDownLatch mSignal;

    public synchronized void create(int value) throws Exception {
        mError = null;
        mSignal = new CountDownLatch(value);
    }

    public void await() throws Exception {
        if (mSignal != null) {
            // On the main thread this throws instead of blocking the UI loop.
            if (Looper.myLooper() != Looper.getMainLooper())
                mSignal.await();
            else
                throw new Exception("Can't wait on main thread");
        }
    }

    public void destroy() {
    }

    public void release(Exception error) {
        synchronized (this) {
            if (mError == null) {
                mError = error;
            }
        }
        CountDownLatch signal = mSignal;
        if (signal != null)
            signal.countDown();
    }

    public Exception getError() {
        return mError;
    }
}
