/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task whose result, as with the real one, reaches its listeners later, on the main thread. */
public class Task<T> {
    private final T mResult;

    public Task(T aResult) {
        mResult = aResult;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> aListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                aListener.onSuccess(mResult);
            }
        });
        return this;
    }
}
