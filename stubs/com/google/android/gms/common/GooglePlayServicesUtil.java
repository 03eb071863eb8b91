/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context aContext) {
        return ConnectionResult.SUCCESS;
    }
}
