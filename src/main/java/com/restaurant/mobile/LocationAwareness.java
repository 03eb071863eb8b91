package com.restaurant.mobile;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LocationAwareness implements LocationListener {

	public static final long DEF_MIN_TIME = 2000;
	public static final float DEF_MIN_DIST = 50;
	public static final String DEF_PROVIDER = LocationManager.GPS_PROVIDER;
	
	private static LocationAwareness sInstance;
	private static LocationManager sManager;
	private static MonitorQueue sMonitors;
	private static Location sBestLocation;
	
	private static final String TAG = "LocationAwareness";
	
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public static interface LocationMonitor {
		public void onLocationUpdated(Location aLocation);
	}
	
	private LocationAwareness(Context aContext) {
		if(sManager == null) {
			sManager = (LocationManager)aContext.getSystemService(Context.LOCATION_SERVICE);
			sMonitors = new MonitorQueue(); 
		}
	}
	
	public static void setupLocating(Context aContext) { 
		if(sInstance == null) {
			sInstance = new LocationAwareness(aContext.getApplicationContext());
		}
	}
	
	public static boolean startLocating(LocationMonitor aMonitor) {
		boolean gotLocation = false;
		if(sMonitors != null && !(aMonitor instanceof Context)) {
			Log.d(TAG, "Start Locating");
			sMonitors.add(aMonitor);
			if(sInstance != null) {
				sManager.requestLocationUpdates(DEF_PROVIDER, DEF_MIN_TIME, DEF_MIN_DIST, sInstance);
				Location lastGPS = sManager.getLastKnownLocation(DEF_PROVIDER);
				Location lastNet = sManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(LocationAwareness.isBetterLocation(lastNet, sBestLocation)) {
					sBestLocation = lastNet;
				}
				if(LocationAwareness.isBetterLocation(lastGPS, sBestLocation)) {
					sBestLocation = lastGPS;
				}
			}

			if(sBestLocation != null) {
				aMonitor.onLocationUpdated(sBestLocation);	
			}
					
			gotLocation = sBestLocation != null;
		}
		
		return gotLocation;
	}
	
	public static void stopLocating(LocationMonitor aMonitor) {
		if(sMonitors != null) {
			sMonitors.remove(aMonitor);
			if(sMonitors.count() == 0 && sInstance != null) {
				sManager.removeUpdates(sInstance);
			}
		}
	}
	
	public static Location getBestLocation() {
		return sBestLocation;
	}
	
	/**
	 * @param aLocation The new location given by the provider
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location aLocation) {
		Log.d(TAG, "GOT NEW: "+locationInfo(aLocation));
		if( LocationAwareness.isBetterLocation(aLocation, sBestLocation)) {
			Log.d(TAG, "old best: "+locationInfo(sBestLocation));
			Log.d(TAG, "NEW BEST: "+locationInfo(aLocation));
			sBestLocation = aLocation;
			if(sMonitors != null) {
                sMonitors.send(sBestLocation);
            }
		}
	}

	/**
	 * The Location Provider has been disabled by the user.
	 * @param aProvider The Location provider that has been disabled.
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String aProvider) {
		Log.v("LocationAwareness", aProvider + " disabled.");

	}

	/**
	 * The Location Provider has been enabled by the user.
	 * @param aProvider The Location Provider that has been enabled.
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String aProvider) {
		Log.v("LocationAwareness", aProvider + " endabled.");

	}

	/**
	 * The Location Provider has changed status, this method logs it.
	 * @param aProvider The Location Provider
	 * @param aStatus The status: out of service, temporarily unavailable or available.
	 * @param aExtras Any extra info.
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String aProvider, int aStatus, Bundle aExtras) {
        switch (aStatus) {
            case LocationProvider.OUT_OF_SERVICE:
                Log.v("LocationAwareness", aProvider + " out of service.");
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.v("LocationAwareness", aProvider + "temporarily unavailable.");
                break;

            case LocationProvider.AVAILABLE:
                Log.v("LocationAwareness", aProvider + "avalailable.");
                break;

            default:
                Log.v("LocationAwareness", aProvider + " unknown status.");
                break;
        }
	}

    protected String locationInfo(Location aLocation) {
        String locStr = "NULL (0,0)";
        if(aLocation != null) {
            locStr = String.format("%s +%.1f (%.3f, %.3f)", 
                                    aLocation.getProvider(), 
                                    aLocation.getAccuracy(),
                                    aLocation.getLatitude(),
                                    aLocation.getLongitude());
        }
        return locStr;
    }
    
	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	protected static boolean isBetterLocation(Location location, Location currentBestLocation) { 
		boolean better = false;
		
		if(location == null) {
			// A null location is never better
			better = false;
		} else if (currentBestLocation == null) {
		    // A new location is always better than no location
			better = true;
		} else {
		    // Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;
			
			if(isSignificantlyNewer) {
			    // If it's been more than two minutes since the current location, use the new location
				better = true;
			} else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older, it must be worse
				better = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;
				
				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					better = true;
				} else if (isNewer && !isLessAccurate) {
					better = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					better = true;
				}
			}
		}
		return better;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
	private static class MonitorQueue {

		private Set<LocationMonitor> mLocationMonitors;
		
		public MonitorQueue() {
			mLocationMonitors = new HashSet<LocationMonitor>();
		}
		
		public void add(LocationMonitor aMonitor) {
			mLocationMonitors.add(aMonitor);
			Log.d(TAG, "Added LocationMonitor: " + aMonitor.getClass().getSimpleName());
		}
		
		public void remove(LocationMonitor aMonitor) {
			if(mLocationMonitors.remove(aMonitor)) {
				Log.d(TAG, "Removed LocationMonitor: " + aMonitor.toString());
			}
		}
		
		public int count() {
			return mLocationMonitors.size();
		}
		
		public void send(Location aLocation) {
			Iterator<LocationMonitor> itr = mLocationMonitors.iterator();
	    	while(itr.hasNext()) {
	    		LocationMonitor monitor = itr.next();
	    		Log.d(TAG, "Notifying LocationMonitor: " + monitor.toString());
	    		monitor.onLocationUpdated(aLocation);
	    	}
		}
	}

    
}
