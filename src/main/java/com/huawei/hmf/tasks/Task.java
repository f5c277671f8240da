/*
 * Declares the read side of an asynchronous result: completion and success flags, the result or
 * exception, and success and failure listeners. addOnCompleteListener throws
 * UnsupportedOperationException unless a subclass overrides it.
 */
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> onSuccessListener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener onFailureListener);

    public Task<TResult> addOnCompleteListener(
            OnCompleteListener<TResult> onCompleteListener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }
}
