// Stand-in for Google Play services' TaskCompletionSource: the producer side of a Task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> mTask = new TaskImpl<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    public void setResult(TResult result) {
        mTask.complete(result, null);
    }

    public void setException(Exception e) {
        mTask.complete(null, e);
    }

    private static class TaskImpl<TResult> extends Task<TResult> {
        private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
        private boolean mComplete;
        private TResult mResult;
        private Exception mException;

        synchronized void complete(TResult result, Exception e) {
            if (mComplete) {
                // Completing twice throws a plain IllegalStateException here, while the real
                // library throws DuplicateTaskCompletionException, a subclass of it.
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = e;
            for (OnCompleteListener<TResult> listener : mListeners) {
                notify(listener);
            }
            mListeners.clear();
        }

        /** As the real tasks do, listeners run on the main thread. */
        private void notify(OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        }

        @Override
        public synchronized boolean isSuccessful() {
            return mComplete && mException == null;
        }

        @Override
        public synchronized TResult getResult() {
            // A task that is not yet complete returns null here, where the real getResult throws
            // IllegalStateException. A failure is wrapped in a plain RuntimeException here, not in
            // RuntimeExecutionException.
            if (mException != null) {
                throw new RuntimeException(mException);
            }
            return mResult;
        }

        @Override
        public synchronized Exception getException() {
            return mException;
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            if (mComplete) {
                notify(listener);
            } else {
                mListeners.add(listener);
            }
            return this;
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            return addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    listener.onSuccess(task.getResult());
                }
            });
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            return addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    listener.onFailure(task.getException());
                }
            });
        }
    }
}
