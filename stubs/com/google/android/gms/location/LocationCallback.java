/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult aResult) {
    }
}
