/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.location;

public class LocationRequest {
    public static LocationRequest create() {
        return new LocationRequest();
    }
}
