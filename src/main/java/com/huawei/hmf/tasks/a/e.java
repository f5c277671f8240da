/*
 * Holds a task's state (the complete flag b, the result c and the exception d) in fields guarded
 * by the lock object a. Success and failure listeners are wrapped as runnables. While the task is
 * incomplete, add queues them; once it is complete, add runs them at once on the caller's thread.
 * Cancelling through e marks the task complete with a CancellationException and then drains the
 * queue through f.
 */
package com.huawei.hmf.tasks.a;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * The task that a TaskCompletionSource completes. Listeners added before completion run once when
 * it completes; listeners added after it run at once.
 */
public final class e<TResult> extends Task<TResult> {
    /**
     * lock
     */
    public final Object a = new Object();

    /**
     * complete
     */
    public boolean b;

    /**
     * result
     */
    public TResult c;

    /**
     * exception
     */
    public Exception d;

    private final List<Runnable> listeners = new ArrayList<>();

    @Override
    public boolean isComplete() {
        synchronized (a) {
            return b;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (a) {
            // Success needs completion with no exception, so a cancelled task is complete but not
            // successful.
            return b && d == null;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (a) {
            return c;
        }
    }

    @Override
    public Exception getException() {
        synchronized (a) {
            return d;
        }
    }

    @Override
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<TResult> onSuccessListener) {
        return add(new Runnable() {
            @Override
            public void run() {
                // Each runnable checks d only when it runs, so of a task's success and failure
                // listeners only one kind fires.
                if (d == null) {
                    onSuccessListener.onSuccess(c);
                }
            }
        });
    }

    @Override
    public Task<TResult> addOnFailureListener(final OnFailureListener onFailureListener) {
        return add(new Runnable() {
            @Override
            public void run() {
                if (d != null) {
                    onFailureListener.onFailure(d);
                }
            }
        });
    }

    private Task<TResult> add(Runnable listener) {
        synchronized (a) {
            if (!b) {
                listeners.add(listener);
                return this;
            }
        }
        // The listener runs outside the lock, so it can call back into the task without holding a.
        listener.run();
        return this;
    }

    /**
     * Cancels the task: it completes with a CancellationException unless already complete.
     */
    public void e() {
        synchronized (a) {
            if (b) {
                return;
            }
            b = true;
            d = new CancellationException();
            // Wakes any thread that is waiting on the lock.
            a.notifyAll();
        }
        f();
    }

    /**
     * Runs the listeners added before completion, once.
     */
    public void f() {
        List<Runnable> pending;
        synchronized (a) {
            // The queue is copied and cleared under the lock and then run outside it, so each
            // queued listener runs once even if f is called again.
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : pending) {
            listener.run();
        }
    }
}
