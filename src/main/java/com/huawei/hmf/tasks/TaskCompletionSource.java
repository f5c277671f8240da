/*
 * Completes the e instance in field a with either a value or an exception, at most once through
 * these setters. Both setters lock on a.a and return at once if a.b is already set. Otherwise they
 * set a.b, store into a.c or a.d, call notifyAll on a.a to wake threads waiting on it, then call
 * a.f().
 */
package com.huawei.hmf.tasks;

import com.huawei.hmf.tasks.a.e;

public final class TaskCompletionSource<TResult> {
    public final e<TResult> a = new e<>();

    public TaskCompletionSource() {}

    public TaskCompletionSource(byte ignored) {
        // the runnable is created but never run
        new Runnable() {
            @Override
            public void run() {
                a.e();
            }
        };
    }

    public final void setResult(TResult val) {
        synchronized (a.a) {
            if (a.b) {
                return;
            }
            a.b = true;
            a.c = val;
            a.a.notifyAll();
            a.f();
        }
    }
    public final void setException(Exception e) {
        synchronized (a.a) {
            if (a.b) {
                return;
            }
            a.b = true;
            a.d = e;
            a.a.notifyAll();
            a.f();
        }
    }
}
