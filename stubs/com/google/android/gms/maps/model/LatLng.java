/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double aLatitude, double aLongitude) {
        latitude = aLatitude;
        longitude = aLongitude;
    }
}
