/*
 * Runs the deals tab: a web view on the site root with native support around it. Fused location
 * updates, started once fine or coarse permission is held, keep mLocation current. handleUrl uses
 * that location to fill the {{lat}}/{{lon}} placeholders in listing URLs and to append the
 * weekday, and it saves listing query parameters so reloadWithLatLong can rebuild the listing for
 * new coordinates. Two JavaScript bridges send page data back: WebInterface saves the map results
 * as Deal rows, and RedemptionInterface puts the credit amount into the activity's header.
 * mIsRedemption switches on the certificate and credit branches and the URL prefix.
 */
package com.restaurant.mobile.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.restaurant.mobile.R;
import com.restaurant.mobile.TabRouter;
import com.restaurant.mobile.Web;
import com.restaurant.mobile.deal.Deal;
import com.restaurant.mobile.listeners.PageLoadListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import timber.log.Timber;

public class DealsFragment extends WebViewFragment implements WebViewFragment.UrlHandler {

  private PageLoadListener mPageLoadListener;
  private RedemptionInterface mRedemptionInterface;
  /**
   * Query parameters of the last listing page seen by handleUrl; null until then, and replayed by
   * queryParams.
   */
  private HashMap<String, String> mQueryMap;
  /**
   * The placeholder template last passed to buildLocationUrl or built by reloadWithLatLong;
   * buildLocationUrlWithLatLong fills it in.
   */
  private String mUrl;
  private boolean mIsRedemption = false;

  private static final int LOC_PERM_REQ_CODE = 101;

  private WebInterface mInterface;
  /**
   * The latest fix, written by the update callback or by a last-location lookup; null until one
   * arrives.
   */
  private Location mLocation;

  private LocationCallback mLocationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {
      mLocation = locationResult.getLastLocation();

      Timber.d("LOCATION: %s", mLocation);
    }
  };

  @SuppressLint("MissingPermission")
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Either fine or coarse access counts as granted, but only fine is requested when neither is
    // held.
    if (!hasLocationPermissions()) {
      requestPermissions(new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION
      }, LOC_PERM_REQ_CODE);
    } else {
      startLocationListener();
    }
  }

  @SuppressLint("MissingPermission")
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The granted state is checked again instead of reading grantResults, so coarse-only access
    // also starts updates.
    if (requestCode == LOC_PERM_REQ_CODE && hasLocationPermissions()) {
      startLocationListener();
    }
  }

  private boolean hasLocationPermissions() {
    return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  @SuppressLint("MissingPermission")
  private void startLocationListener() {
    if (hasLocationPermissions()) {
      // Uses default LocationRequest parameters; updates reach mLocationCallback until onDestroy
      // removes it.
      LocationServices.getFusedLocationProviderClient(getActivity())
          .requestLocationUpdates(LocationRequest.create(), mLocationCallback, null);
    }
  }

  @SuppressLint("JavascriptInterface")
  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
    super.onCreateView(aInflater, aContainer, aSavedInstanceState);

    View root = getView();
    if (root == null) {
      root = aInflater.inflate(R.layout.web_fragment, aContainer, false);
    }

    setUrl(Web.BASE_URL + Web.DEALS);
    setCookie(getUrl());

    setWebView(root.findViewById(R.id.web_view));
    mPageLoadListener = (PageLoadListener) getActivity();
    mPageLoadListener.webViewLoaded(getWebView());
    setUrlHandler(this);
    getWebView().loadUrl(getUrl());
    mInterface = new WebInterface();
    // The names "WebInterface" and "RedemptionInterface" must match the window.* calls in
    // getDealList and triggerCreditUpdate.
    getWebView().addJavascriptInterface(mInterface, "WebInterface");

    mRedemptionInterface = new RedemptionInterface();
    getWebView().addJavascriptInterface(mRedemptionInterface, "RedemptionInterface");

    getWebView().setContentDescription("deals");
    setTabIndex(TabRouter.TAB_DEALS);
    return root;
  }

  private String buildLocationUrlWithLatLong(double aLat, double aLong) {
    // Fills mUrl, so reloadWithLatLong must set it first. A value of -73.9 encodes unchanged as
    // "-73.9", because URLEncoder keeps digits, '.' and '-'.
    String url = mUrl;
    try {
      url = url.replace("{{lat}}", URLEncoder.encode(Double.toString(aLat) , "UTF-8"));
      url = url.replace("{{lon}}", URLEncoder.encode(Double.toString(aLong) , "UTF-8"));
      Timber.d("RELOADED WITH: %s",url);
    } catch (Exception e) {
      e.printStackTrace();
      Timber.d("RELOADED WITH: %s ", url);
    }
    return url;
  }

  @SuppressLint("MissingPermission")
  private String buildLocationUrl(String aUrl) {
    // The template is saved so later reloads can reuse it.
    mUrl = aUrl;
    try {
      // Falls back to the last known fix when no update has arrived yet: it arrives later, and
      // then loads the URL.
      if (mLocation == null && hasLocationPermissions()) {
        final String template = aUrl;
        LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation()
            .addOnSuccessListener(new OnSuccessListener<Location>() {
              @Override
              public void onSuccess(Location aLocation) {
                if (aLocation != null) {
                  mLocation = aLocation;
                  // Re-enters with mLocation now set, so no second lookup starts, and loads the
                  // filled URL itself because handleUrl has already returned.
                  getWebView().loadUrl(buildLocationUrl(template));
                }
              }
            });
      }

      // While mLocation is null this throws, and the catch returns the template untouched,
      // placeholders included.
      aUrl = aUrl.replace("{{lat}}", URLEncoder.encode(Double.toString(mLocation.getLatitude()) , "UTF-8"));
      aUrl = aUrl.replace("{{lon}}", URLEncoder.encode(Double.toString(mLocation.getLongitude()) , "UTF-8"));

      // Monday = 1 ... Sunday = 7
      int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
      // Saturday, for instance, gives 7 - 1 = 6 and appends "&today=6"; Sunday gives 0, which
      // becomes 7.
      if (day == 0) {
        day = 7;
      }
      aUrl += String.format(Web.TODAYS_DEALS, day);

      // Stored here because queryParams keeps "today", which carries the day into
      // reloadWithLatLong. If no listing URL has filled mQueryMap yet, this put throws after the
      // URL is already complete, and that URL is still returned.
      mQueryMap.put("today", String.valueOf(day));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return aUrl;
  }

  @Override
  public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams) {
    boolean shouldLoad;
    Timber.d("HANDLING: %s", aUrl);
    // Listing pages other than mobile-filter and map views replace the saved query parameters.
    if (aUrl.contains("listing") && !aUrl.contains("isMobileFilter") && !aUrl.contains("listdealsmap")
        && !aUrl.contains("list-deals-map")) {
      mQueryMap = aUrlParams;
    }
    // Map view: asks the page for its results, passes ADD_MAP to selectTab, and returns true.
    if (aUrl.contains("listdealsmap") || aUrl.contains("list-deals-map")) {
      getDealList();
      getTabSwitchListener().selectTab(TabRouter.ADD_MAP);
      shouldLoad = true;
    } else if (aUrlParams.containsKey("lat")) {
      // Only the literal {{lat}} placeholder is rewritten here; a URL that already carries
      // coordinates returns false.
      if (aUrlParams.get("lat").equals("{{lat}}")) {
        String locationUrl = buildLocationUrl(aUrl);
        // Without a position the placeholders stay, and nothing is loaded.
        if (!locationUrl.contains("{{lat}}")) {
          getWebView().loadUrl(locationUrl);
        }
        shouldLoad = true;
      } else {
        shouldLoad = false;
      }
    } else if (aUrl.contains(Web.CERTIFICATE) && mIsRedemption) {

      // In redemption mode, a certificate URL ends the redemption flow and switches to the cert
      // tab instead of loading here.
      if (getRedemptionListener() != null) {
        getRedemptionListener().setRedemptionFlow(false);
      }
      getTabSwitchListener().selectTab(TabRouter.TAB_CERT);
      shouldLoad = false;

    } else if (aUrl.contains(Web.RED_CART) && mIsRedemption) {
      // In redemption mode, credit-update URLs read the credit amount again.
      triggerCreditUpdate();
      shouldLoad = true;

    } else {
      shouldLoad = false;
    }
    return shouldLoad;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops location callbacks from reaching this fragment after it is destroyed.
    LocationServices.getFusedLocationProviderClient(getActivity()).removeLocationUpdates(mLocationCallback);
  }

  /**
   * The page calls this bridge, and WebView runs bridge methods on its own background thread, not
   * on the UI thread.
   */
  public class WebInterface {

    @JavascriptInterface
    public void returnList(String aResult) {
      Timber.tag("WebInterface");
      Timber.d("returnList(……) %d characters", aResult.length());
      try {
        // Any parse or save failure is logged together with the whole payload.
        JSONArray list = new JSONArray(aResult);
        ArrayList<Deal> deals = Deal.buildList(list);
        Deal.save(getActivity(), deals);
      } catch (Exception e) {
        Timber.e(e, "ERROR: WebInterface.returnList('%s') !", aResult);
      }
    }
  }

  public class RedemptionInterface {

    /**
     * Receives the innerHTML of the page's first "credit" element.
     */
    @JavascriptInterface
    public void returnAmount(String aResult) {
      Timber.d("RedemptionInterface.returnAmount('%s')", aResult);
      updateAmountHeader(aResult);
    }
  }

  public void getDealList() {
    Timber.d("getting deal list…");
    // Round trip: the page's nativeMapResult global is stringified and handed back to
    // WebInterface.returnList.
    getWebView().loadUrl("javascript: window.WebInterface.returnList(JSON.stringify(nativeMapResult))");
  }

  private void updateAmountHeader(final String aAmount) {
    // Bridge calls arrive off the UI thread, so the view update is posted to it; the amount is
    // shown as raw innerHTML text.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextView amountText =
          getActivity().findViewById(R.id.amount_text);

        amountText.setText(aAmount);
      }
    });
  }

  public void setRedemption(boolean aRedemption) {
    if (mIsRedemption != aRedemption) {
      // History is cleared only when the mode changes, so Back cannot return to pages of the other
      // mode.
      getWebView().clearHistory();
    }
    mIsRedemption = aRedemption;
  }

  @Override
  public void handlePageLoad(WebView aView, String aUrl) {
    super.handlePageLoad(aView, aUrl);
    // Every page load refreshes the credit header.
    triggerCreditUpdate();
  }

  private void triggerCreditUpdate() {
    Timber.d("triggerCreditUpdate()…");
    // If the page has no "credit" element, the script throws and returnAmount is never called, so
    // the header keeps its last value.
    getWebView().loadUrl("javascript: console.log(\"Credit: \" + document.getElementsByClassName( \"credit\" )[0].innerHTML);");
    getWebView().loadUrl("javascript: window.RedemptionInterface.returnAmount(document.getElementsByClassName( \"credit\" )[0].innerHTML);");
  }

  public void reloadWithLatLong(double aLat, double aLong) {
    // Outside redemption mode, with mQueryMap {today=6, cuisine=thai}, the template after BASE_URL
    // becomes "/listing?sorting=proximity&lat={{lat}}&lon={{lon}}&today=6&cuisine=thai", with
    // parameter order following the HashMap.
    mUrl = Web.BASE_URL + (mIsRedemption ? Web.REDEMPTION_STRING : "") + Web.LAT_LONG_PARAMS + queryParams();
    getWebView().loadUrl(buildLocationUrlWithLatLong(aLat, aLong));
  }

  private String queryParams() {
    String queryString = "";
    if (mQueryMap != null) {
      for (Map.Entry<String, String> entry : mQueryMap.entrySet()) {
        Timber.d("PARAM %s", entry.getKey());
      }
      for (Map.Entry<String, String> entry : mQueryMap.entrySet()) {
        // Location and sorting keys are dropped because the template sets its own, so
        // {sorting=proximity, cuisine=thai} yields "&cuisine=thai". A null value becomes empty,
        // and a null map gives an empty string.
        if (!entry.getKey().equals("SearchLocation") &&
            !entry.getKey().equals("zip") &&
            !entry.getKey().equals("loc") &&
            !entry.getKey().equals("lat") &&
            !entry.getKey().equals("lon") &&
            !entry.getKey().equals("sorting") &&
            !entry.getKey().equals("attr|City")) {

          queryString += "&" + URLEncoder.encode(entry.getKey()) + "=" + URLEncoder.encode(entry
              .getValue() == null ? "" : entry
              .getValue());
          Timber.d("PARAM %s", entry.getKey());
        }
      }
    }

    return queryString;
  }

  @Override
  public boolean onBackPressed() {
    return super.onBackPressed();
  }

  public boolean getIsRedemption() {
    return mIsRedemption;
  }
}
