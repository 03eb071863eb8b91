/*
 * Shows deals as markers on a Google map. Deals stored under Deal.DEALS_URI arrive through a
 * cursor loader; each gets a marker and the camera centers on the first. When the camera settles
 * close enough and far enough from the last fetch point, deals for the new center are fetched with
 * Volley and saved through Deal.save. Tapping an info window sends the deal's Microsite URL to
 * another tab, and back closes the map and reloads the list at the last fetched position.
 */
package com.restaurant.mobile.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.restaurant.mobile.MainActivity;
import com.restaurant.mobile.R;
import com.restaurant.mobile.TabRouter;
import com.restaurant.mobile.Web;
import com.restaurant.mobile.deal.Deal;
import com.restaurant.mobile.listeners.TabSwitchListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapFragment extends Fragment implements MainActivity.NativeBackButtonListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener {
    final String TAG = "MapFragment";
    private MapView mMapView;
    private GoogleMap mMap;
    private TabSwitchListener mTabSwitchListener;
    
    private MapLoaderManager mLoader;
    
    /**
     * Center of the last fetch; both start at 0, so the first check measures from latitude 0,
     * longitude 0.
     */
    private double mLong;
    private double mLat;
    private RequestQueue mRequestQueue;
    private View mProgress;
    /**
     * Requests in flight; the progress view stays up until this drops to zero.
     */
    private int mRequestCount = 0;
    private String mDetailsUrl;
    
    /**
     * Every deal delivered by the loader, searched by name when an info window is tapped.
     */
    private ArrayList<Deal> deals = new ArrayList<Deal>();
    
    /**
     * Fetches happen only at this zoom or closer.
     */
    public final static int MAX_ZOOM=9;
    /**
     * A fetch also needs the center to move at least this far from the last fetch point.
     */
    public final static int MAX_DISTANCE=2; //in miles
    
    /**
     * Ensures the camera centers on a deal only once, even across several loader results.
     */
    private boolean mIsFirstDeal = true;
    
	private static final String ARG_REDEMPTION = "redemption";

	/**
	 * The redemption flag only changes the details URL built in onCreateView.
	 */
	public static MapFragment newInstance(boolean aIsRedemption) {
		MapFragment fragment = new MapFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_REDEMPTION, aIsRedemption);
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
        	MapsInitializer.initialize(getActivity());
	    } catch (Exception e) {
			e.printStackTrace();
		} 
    }
    
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
		super.onCreateView(aInflater, aContainer, aSavedState);
		// Deal links are BASE_URL, the redemption segment when flagged, then /Microsite/ and the
		// deal id.
		mDetailsUrl = Web.BASE_URL + (getArguments().getBoolean(ARG_REDEMPTION) ? Web.REDEMPTION_STRING : "") + "/Microsite/";
		View result = getView();
		
		if (result == null) {
			result = aInflater.inflate(R.layout.map_fragment, aContainer, false);
		}
        
        mMapView = result.findViewById(R.id.map);
		// The MapView requires its host to forward lifecycle calls, here and in the overrides
		// below.
		mMapView.onCreate(aSavedState);
		
		mProgress = getActivity().findViewById(R.id.progress_dialog);
		
	    int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
	    // Without Play services mMap stays null and no loader starts, so no markers or camera
	    // callbacks arrive.
	    if (checkGooglePlayServices == ConnectionResult.SUCCESS) {
	        // google play services is available 
	        mMap = mMapView.getMap();
	        
	        mMap.setOnInfoWindowClickListener(this);
	        mMap.setOnCameraChangeListener(this);
	        
	        mLoader = new MapLoaderManager();
	        
	        // Loader 1 is registered with the activity's loader manager, and forceLoad starts the
	        // query at once.
	        getActivity().getSupportLoaderManager().initLoader(1, null, mLoader);
	        getActivity().getSupportLoaderManager().getLoader(1).forceLoad();
	        
	    }
	    
		mRequestQueue = Volley.newRequestQueue(getActivity());
		
		return result;
	}
	
    private void centerOnDeal(Deal aDeal) {
		LatLng pos = new LatLng(aDeal.getLat(), aDeal.getLong());
		
        // Zoom 13 is above MAX_ZOOM, so the resulting camera change can trigger a fetch around the
        // deal.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 13));
	}
    
    private void addMarker(Deal aDeal) {
    	LatLng position = new LatLng(aDeal.getLat(), aDeal.getLong());
    	// A latitude of exactly 0 counts as no location: no marker, though the deal is still
    	// listed for name lookups.
    	if (aDeal.getLat() != 0) {
			mMap.addMarker(new MarkerOptions().position(position)
	        .title(aDeal.getName())
	        .snippet(aDeal.getAddress() + ", " + aDeal.getDistance() + ", " + aDeal.getType())
	        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
    	}
    }

	@Override
	public boolean onBackPressed() {
		// Always consumes the press, closing the map tab and reloading the list at the last
		// fetched center.
		mTabSwitchListener.selectTab(TabRouter.REMOVE_MAP);
		((MainActivity)getActivity()).reloadListWithLatLong(mLat, mLong);
		return true;
	}
	
	private class MapLoaderManager implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int aId, Bundle aArgs) {
	        return new CursorLoader(getActivity(), Deal.DEALS_URI, null, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> aLoader, Cursor aData) {
			while(aData.moveToNext()) {
				Deal deal = Deal.fromCursor(aData);
				addMarker(deal);
				deals.add(deal);
				if (mIsFirstDeal) {
					centerOnDeal(deal);
					mIsFirstDeal = false;
				}
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> aLoader) {
		}
	}

	@Override
	public void onInfoWindowClick(Marker aMarker) {
		// Matches on title, so the first deal with that name wins; no match does nothing.
		for (Deal dl : deals) {
			if (dl.getName().equals(aMarker.getTitle())) {
				String url = mDetailsUrl + dl.getId();
				mTabSwitchListener.selectTabWithUrl(TabRouter.REMOVE_MAP, url);
				return;
			}
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Fetches only when zoom is at least 9 and the center has moved at least 2 miles. Example:
		// a pan of about 3 miles at zoom 12 fetches, while the same pan at zoom 8, or 1 mile at
		// zoom 12, does not.
		if (!(position.zoom < MAX_ZOOM) && !(distance(mLat,mLong,position.target.latitude,position.target.longitude,'M') < MAX_DISTANCE)) {
			mLat = position.target.latitude;
			mLong = position.target.longitude;
			// The new center is recorded before the request, so later moves are measured from it
			// even if the request fails.
			String url = String.format(Web.BASE_MAP_URL, mLat, mLong);
			
			JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// Counted as done before parsing, so a malformed response still lets the
					// progress view close.
					requestCompleted(); 
					try {
						// The items array is turned into deals and saved; parse or save errors are
						// only logged.
						JSONArray deals = response.getJSONArray("items");
						ArrayList<Deal> dealsList = Deal.buildList(deals);
						Deal.save(getActivity(), dealsList);
					} catch (Exception ex) {
						ex.printStackTrace();
					} 
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					requestCompleted();
					error.printStackTrace();
				}
			});
			
			mRequestQueue.add(getRequest);
			
			// Each fetch raises the count and shows the progress view; both response paths lower
			// it again.
			mRequestCount++;
			mProgress.setVisibility(View.VISIBLE);
		} 
	}
	
	private void requestCompleted() {
		mRequestCount--;
		if (mRequestCount <= 0) {
			mProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
	 * gives nautical miles, and times 1.1515 gives statute miles. 'K' converts to kilometres, 'N'
	 * to nautical miles, and anything else stays in miles. Example: points one degree of latitude
	 * apart give 60 × 1.1515 ≈ 69.1 miles.
	 */
	private double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		  double theta = lon1 - lon2;
		  double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		  dist = Math.acos(dist);
		  dist = rad2deg(dist);
		  dist = dist * 60 * 1.1515;
		  if (unit == 'K') {
		    dist = dist * 1.609344;
		  } else if (unit == 'N') {
			  dist = dist * 0.8684;
		    }
		  return (dist);
	}
	
	private double deg2rad(double deg) {
		return deg * Math.PI / 180.0;
	}

	/*::  This function converts radians to decimal degrees             :*/
	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Stops the Volley queue's dispatchers along with the map.
		mRequestQueue.stop();
	}



	public void setTabSwitchListener(TabSwitchListener aTabSwitchListener) {
		mTabSwitchListener = aTabSwitchListener;
	}
}
