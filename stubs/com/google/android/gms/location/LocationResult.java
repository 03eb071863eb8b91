/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location mLocation;

    LocationResult(Location aLocation) {
        mLocation = aLocation;
    }

    public Location getLastLocation() {
        return mLocation;
    }
}
