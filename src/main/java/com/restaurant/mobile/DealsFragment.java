/*
 * Shows the deals site in a WebView and adapts its URLs to the device location. onCreateView loads
 * the home page, exposes WebInterface to page scripts and creates a Play Services LocationClient,
 * which onResume connects and onPause disconnects; its callbacks keep mLocation current. handleUrl
 * records listing parameters and back-button flags, sends map links to the map tab, fills
 * {{lat}}/{{lon}} placeholders with the current fix and a weekday number, and routes certificate
 * and credit URLs in redemption mode. reloadWithLatLong rebuilds a proximity listing for given
 * coordinates using the saved parameters.
 */
package com.restaurant.mobile;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.restaurant.mobile.deal.Deal;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class DealsFragment extends WebViewFragment implements WebViewFragment.UrlHandler {

	private String TAG = DealsFragment.class.getSimpleName();
	private PageLoadListener mPageLoadListener;
	private WebInterface mInterface;
	/**
	 * Created only on the first switch into redemption mode, in setRedemption.
	 */
	private RedemptionInterface mRedemptionInterface;
	private Location mLocation;
	private LocationClient mLocationClient;
	/**
	 * The last URL template that still holds {{lat}}/{{lon}} placeholders, kept so the
	 * placeholders can be filled again with other coordinates.
	 */
	private String mUrl;
	private boolean mIsRedemption = false;
	/**
	 * Query parameters of the last plain listing URL, replayed by queryParams and extended with
	 * "today" by buildLocationUrl.
	 */
	private HashMap<String, String> mQueryMap;
	/**
	 * Together with mIsFilter, decides what onBackPressed does. Both are reset by handleUrl on
	 * every URL.
	 */
	private boolean mShouldGoToMenu = true;
	private boolean mIsFilter = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, aContainer, savedInstanceState);
		View result = getView();
		if(result == null) {
			result = inflater.inflate(R.layout.web_fragment, aContainer, false);
		}
		
		setUrl("https://mobile.mealdeals.example/");
		setCookie(getUrl());
		setWebView((WebView)result.findViewById(R.id.web_view));
		mPageLoadListener = (PageLoadListener)getActivity();
		mPageLoadListener.webViewLoaded(getWebView());
		setUrlHandler(this);
		getWebView().loadUrl(getUrl());
		
		mInterface = new WebInterface();
		getWebView().addJavascriptInterface(mInterface, "WebInterface");
		
		getWebView().setContentDescription("deals");
		
		setTabIndex(TabRouter.TAB_DEALS);
		
		// The client is created here but connects only in onResume, so location is available only
		// while the fragment is resumed.
		mLocationClient = new LocationClient(this.getActivity(), mLocationCallbacks, mFailCallback);
		
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle aSavedInstance) {
		super.onActivityCreated(aSavedInstance);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mLocationClient.connect();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mLocationClient.disconnect();
	}

	GooglePlayServicesClient.ConnectionCallbacks mLocationCallbacks = new GooglePlayServicesClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle aConnectionHint) {
			// Starts updates with a default request and seeds mLocation with the last known fix,
			// so a URL can be filled before the first update arrives.
			mLocationClient.requestLocationUpdates(LocationRequest.create(), mLocationListener);

			mLocation = mLocationClient.getLastLocation();
		}

		@Override
		public void onDisconnected() {
		}

	};
	
	GooglePlayServicesClient.OnConnectionFailedListener mFailCallback = new GooglePlayServicesClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult aResult) {
		}

	};
	
	LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location aLocation) {
			mLocation = aLocation;
		}

	};
	
	/**
	 * Fills the saved template mUrl with the given coordinates. If encoding fails, the string is
	 * returned as far as it was replaced.
	 */
	private String buildLocationUrlWithLatLong(double aLatitude, double aLongitude) {
		String url = mUrl;
		try {
			url = url.replace("{{lat}}", URLEncoder.encode(Double.toString(aLatitude), "UTF-8"));
			url = url.replace("{{lon}}", URLEncoder.encode(Double.toString(aLongitude), "UTF-8"));
			Log.d(TAG, "RELOADED WITH: "+url);
		} catch(Exception e) {
			e.printStackTrace();
			Log.d(TAG, "RELOADED WITH: "+url);
		}
		return url;
	}
	
	/**
	 * Saves aUrl as the template, replaces the placeholders with the current fix and appends a
	 * weekday. If no fix is available, the exception is caught and the placeholders stay in place,
	 * so handleUrl does not load the result.
	 */
	private String buildLocationUrl(String aUrl) {
		String newUrl = aUrl;
		mUrl = aUrl;
		try {
			if(mLocation == null) {
				mLocation = mLocationClient.getLastLocation();
			}
			newUrl = newUrl.replace("{{lat}}", URLEncoder.encode(Double.toString(mLocation.getLatitude()), "UTF-8"));
			newUrl = newUrl.replace("{{lon}}", URLEncoder.encode(Double.toString(mLocation.getLongitude()), "UTF-8"));
		
			Calendar now = Calendar.getInstance();
			// Calendar counts Sunday as 1 and Saturday as 7. Subtracting 1 and mapping 0 to 7
			// gives Monday 1 through Sunday 7: Sunday is 1, then 0, then 7.
			int day = (now.get(Calendar.DAY_OF_WEEK) -1);
			if(day == 0) day = 7;
			newUrl += String.format("&today=%d", day);
			mQueryMap.put("today", String.valueOf(day));
		
			// Stops location updates once a URL has been filled. They resume only on the next
			// onResume.
			mLocationClient.disconnect();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return newUrl;
	}

	@Override
	public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams) {
		Log.i(TAG, "HANDLING: "+aUrl);
		
		boolean result = false;
		
		// Plain listing pages store their parameters and arm a back-to-menu jump. Filter pages arm
		// a single back that only clears the filter flag. All other URLs clear both flags.
		if(aUrl.contains("listing") && (!aUrl.contains("isMobileFilter") && !aUrl.contains("listdealsmap") && !aUrl.contains("list-deals-map"))) {
			if(mQueryMap == null) {
				mQueryMap = new HashMap<String, String>();
			}		
			mQueryMap = aUrlParams;
			mShouldGoToMenu = true;
			mIsFilter = false;
		} else if (aUrl.contains("isMobileFilter")) {
			mShouldGoToMenu = false;
			mIsFilter = true;
		} else {
			mShouldGoToMenu = false;
			mIsFilter = false;
		}
		
		// Map links are not loaded. The page's deal list is pulled into native storage and the map
		// tab is selected.
		if(aUrl.contains("listdealsmap") || aUrl.contains("list-deals-map")) {
			getDealList();
			getTabSwitchListener().selectTab(TabRouter.ADD_MAP);
			result = true;
		} else if(aUrlParams.containsKey("lat")) {
			// Only a literal "{{lat}}" value triggers a rewrite. The URL counts as handled even
			// when it cannot be filled and nothing loads.
			if(aUrlParams.get("lat").equals("{{lat}}")) {
				String newUrl = buildLocationUrl(aUrl);
				if (!newUrl.contains("{{lat}}")) {
					getWebView().loadUrl(newUrl);
				}
				result = true;
			}
 
		} else if(aUrl.contains("/Account/MyCertificate") && mIsRedemption) {
			getRedemptionListener().setRedemptionFlow(false);
			getTabSwitchListener().selectTab(TabRouter.TAB_CERT);
		} else if(aUrl.contains("update/credit") && mIsRedemption)	{
			triggerCreditUpdate();
			result = true;
		} 
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void getDealList() {
		// Runs script in the page that passes the page's nativeMapResult, serialized to JSON, back
		// through the WebInterface bridge.
		getWebView().loadUrl("javascript: window.WebInterface.returnList(JSON.stringify(nativeMapResult))");
	}
	
	public class WebInterface {
		@JavascriptInterface
		public void returnList( String aResult ) {
			try {
				JSONArray array = new JSONArray( aResult );
				ArrayList<Deal> deals = Deal.buildList(array);
				Deal.save(getActivity(), deals);
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	public class RedemptionInterface {
		@JavascriptInterface
		public void returnAmount( String aAmount ) {
			updateAmountHeader( aAmount );
		}
	}
	
	/**
	 * JavascriptInterface methods run off the UI thread, so the header text is set through
	 * runOnUiThread.
	 */
	private void updateAmountHeader(final String aAmount) {
		getActivity().runOnUiThread( new Runnable() {

			@Override
			public void run() {
				((TextView)getActivity().findViewById(R.id.amount_text)).setText( aAmount );				
			}
		});
	}
	
	/**
	 * Only a change from off to on clears history and registers the bridge. Setting the mode on
	 * twice adds nothing.
	 */
	public void setRedemption(boolean aRedemption) {
		if(!mIsRedemption && aRedemption) {
			getWebView().clearHistory();
			mRedemptionInterface = new RedemptionInterface();
			getWebView().addJavascriptInterface(mRedemptionInterface, "RedemptionInterface");
		}
		mIsRedemption = aRedemption;
	}
	
	@Override
	public void handlePageLoad(WebView aView, String aUrl) {
		super.handlePageLoad(aView, aUrl);
		// After every page load the first "credit" element is read through the RedemptionInterface
		// bridge.
		triggerCreditUpdate();
	}
	
	private void triggerCreditUpdate() {
		getWebView().loadUrl("javascript: window.RedemptionInterface.returnAmount(document.getElementsByClassName( \"credit\" )[0].innerHTML);");
	}
	
	public void reloadWithLatLong(double aLatitude, double aLongitude) {
		// Builds a proximity listing template, under the redemption path when in that mode, and
		// fills it with the given coordinates.
		mUrl = "https://mobile.mealdeals.example"+(mIsRedemption ? "/theidealmeal" : "")+"/listing?sorting=proximity&lat={{lat}}&lon={{lon}}"+queryParams();
		getWebView().loadUrl(buildLocationUrlWithLatLong(aLatitude, aLongitude));
		mShouldGoToMenu = true;
	}

	private String queryParams() {
		String result = "";
		if( mQueryMap != null) {
			for (Map.Entry<String, String> param : mQueryMap.entrySet()) {
				Log.d(TAG, "PARAM "+param.getKey());
			}
		}
		if( mQueryMap != null) {
			for (Map.Entry<String, String> param : mQueryMap.entrySet()) {
				// The nested checks drop keys that the template sets itself or that describe
				// location. For example, {page=2, lat=1, sorting=x} yields "&page=2", and a null
				// value is sent as an empty value.
				if(!param.getKey().equals("SearchLocation")) {
					if(!param.getKey().equals("zip")) {
						if(!param.getKey().equals("loc")) {
							if(!param.getKey().equals("lat")) {
								if(!param.getKey().equals("lon")) {
									if(!param.getKey().equals("sorting")) {
										if(!param.getKey().equals("attr|City")) {
											result += "&"+URLEncoder.encode(param.getKey())+"="+URLEncoder.encode(param.getValue() == null ? "" : param.getValue());
											Log.d(TAG, "PARAM "+param.getKey());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean onBackPressed() {
		// super runs first and its result is returned unchanged. The menu page is loaded on top of
		// that when the flag is set, while a filter back only re-arms the menu jump.
		boolean result = super.onBackPressed();
		if(mShouldGoToMenu) {
			getWebView().loadUrl("https://mobile.mealdeals.example"+(mIsRedemption ? "/theidealmeal/listing/FindRestaurants" : ""));
		} else if (mIsFilter) {
			mShouldGoToMenu = true;
			mIsFilter = false;
		}
		return result;
	}
	
	public boolean getIsRedemption() {
		return mIsRedemption;
	}
}
