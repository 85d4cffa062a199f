/*
 * Builds futures that need no executor: both factory methods return one private class whose state
 * is fixed at construction, so get never blocks and cancel has no effect.
 */
package csdk.gluads.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Futures that are already complete: a successful one holds its value, a failed one throws its
 * error from get.
 */
public class Futures {
    public static Future<?> successful(Object value) {
        return new Done(value, null);
    }

    public static Future<?> failed(Throwable error) {
        // A null error gives a future that acts as a successful one holding null, since get only
        // checks mError.
        return new Done(null, error);
    }

    private static class Done implements Future<Object> {
        private final Object mValue;
        private final Throwable mError;

        Done(Object value, Throwable error) {
            mValue = value;
            mError = error;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Object get() throws ExecutionException {
            // Each call wraps the same stored error in a new ExecutionException, so callers reach
            // it through getCause.
            if (mError != null) {
                throw new ExecutionException(mError);
            }
            return mValue;
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws ExecutionException {
            // The timeout is ignored because the result is already there.
            return get();
        }
    }
}
