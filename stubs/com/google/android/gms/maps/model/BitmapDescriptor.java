/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float aHue) {
        mHue = aHue;
    }

    public float getHue() {
        return mHue;
    }
}
