/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {
    final CameraPosition mPosition;

    CameraUpdate(CameraPosition aPosition) {
        mPosition = aPosition;
    }
}
