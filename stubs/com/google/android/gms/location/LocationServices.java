/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity aActivity) {
        return new FusedLocationProviderClient(aActivity);
    }
}
