/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.tasks;

/** A task that is already complete, holding its result. */
public class Task<T> {
    private final T mResult;

    public Task(T aResult) {
        mResult = aResult;
    }

    public T getResult() {
        return mResult;
    }
}
