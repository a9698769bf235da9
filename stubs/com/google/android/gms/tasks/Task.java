// Stand-in for the Play services Task: completes once; listeners run on completion, late ones are posted to the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private boolean successful;

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public synchronized boolean isSuccessful() {
        return successful;
    }

    /** Called by the stand-in that owns the task; runs the waiting listeners on this thread. */
    public void complete(boolean successful) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            if (complete) return;
            complete = true;
            this.successful = successful;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting) {
            listener.onComplete(this);
        }
    }
}
