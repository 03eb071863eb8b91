/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T aResult);
}
