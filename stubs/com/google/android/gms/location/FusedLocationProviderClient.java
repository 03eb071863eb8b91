/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;

/** Hands on to Android's LocationManager, using the GPS and network providers. */
@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** Each callback's listener, for removeLocationUpdates from any client. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
    private final LocationManager mManager;

    FusedLocationProviderClient(Context aContext) {
        mManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * aRequest is ignored here; updates come from each present provider with no minimum time or
     * distance. The real client takes its interval and priority from the LocationRequest.
     */
    public void requestLocationUpdates(LocationRequest aRequest, final LocationCallback aCallback, Looper aLooper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location aLocation) {
                aCallback.onLocationResult(new LocationResult(aLocation));
            }
        };
        removeLocationUpdates(aCallback);
        LISTENERS.put(aCallback, listener);
        for (String provider : PROVIDERS) {
            if (mManager.getAllProviders().contains(provider)) {
                mManager.requestLocationUpdates(provider, 0, 0, listener,
                        aLooper != null ? aLooper : Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(LocationCallback aCallback) {
        LocationListener listener = LISTENERS.remove(aCallback);
        if (listener != null) {
            mManager.removeUpdates(listener);
        }
    }

    /** The newest last-known fix of the two providers, or null. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location last = mManager.getAllProviders().contains(provider) ? mManager.getLastKnownLocation(provider) : null;
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        return new Task<>(newest);
    }
}
