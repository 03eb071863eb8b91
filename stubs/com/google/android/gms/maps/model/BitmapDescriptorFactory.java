/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static final float HUE_AZURE = 210.0f;

    public static BitmapDescriptor defaultMarker(float aHue) {
        return new BitmapDescriptor(aHue);
    }
}
