/*
 * Base fragment for a tabbed screen of WebViews. It tracks whether the user is logged in from an
 * auth cookie, steers each navigation inside the WebView and shows or hides a progress view owned
 * by the activity. setWebView configures the WebView and installs mClient. From then on,
 * shouldOverrideUrlLoading sends each URL to the custom UrlHandler, an external app or another
 * tab, and onPageFinished runs handlePageLoad. handlePageLoad refreshes the login state, clears
 * history when asked and notifies the listeners. onCreateView must run before any load starts,
 * because the progress helpers use the view it looks up.
 */
package com.restaurant.mobile.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.restaurant.mobile.MainActivity;
import com.restaurant.mobile.R;
import com.restaurant.mobile.TabRouter;
import com.restaurant.mobile.Web;
import com.restaurant.mobile.listeners.PageLoadListener;
import com.restaurant.mobile.listeners.PageTitleListener;
import com.restaurant.mobile.listeners.RedemptionListener;
import com.restaurant.mobile.listeners.TabSwitchListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import timber.log.Timber;

/**
 * Parent class for each of the fragments that will make up the tabbed web views.
 * This abstraction will allow us to apply the necessary code to handle authentication and
 * cookie management for each WebView.
 *
 */
public abstract class WebViewFragment extends Fragment implements MainActivity.NativeBackButtonListener {

  /**
   * Last known login state. checkState compares it with the cookie to detect a change; checkAuth
   * clears it on logout URLs and handlePageLoad resets it on certificate pages.
   */
  private boolean mAuthenticated = false;
  /**
   * When true, checkState reloads even if the login state has not changed; nothing in this class
   * resets it.
   */
  private boolean mForceReload = false;
  /**
   * Mirrors the user-visible hint, so a hidden tab never shows the shared progress view.
   */
  private boolean mVisible = true;
  /**
   * True from onPageStarted until onPageFinished; setUserVisibleHint uses it to restore the
   * progress view when a tab becomes visible mid-load.
   */
  private boolean mIsLoading = false;
  /**
   * Deferred request to clear history, consumed in handlePageLoad once the next page has finished
   * loading.
   */
  private boolean mClearHistory = false;
  private WebView mWebView = null;
  private TabRouter mRouter = new TabRouter();
  /**
   * Kept so a PageLoadListener attached after a load still receives the latest URL.
   */
  private String mLastLoadedUrl = null;
  /**
   * -1 until setTabIndex is called, so it matches no tab constant.
   */
  private int mCurrentTabIndex = -1;
  private PageTitleListener mPageTitleListener;
  private PageLoadListener mPageLoadListener;
  private TabSwitchListener mTabSwitchListener;
  /**
   * Progress view from the activity's layout, shared with the other fragments rather than inflated
   * here.
   */
  private View mProgress;
  private String mUrl;
  private UrlHandler mUrlHandler;
  private RedemptionListener mRedemptionListener;

  /**
   * Reuses the existing view when getView returns one and inflates the layout otherwise. mProgress
   * is found here, and removeDialog dereferences it without a null check.
   */
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
    super.onCreateView(aInflater, aContainer, aSavedState);
    View result = getView();
    if (result == null) {
      result = aInflater.inflate(R.layout.web_fragment, aContainer, false);
    }
    mProgress = getActivity().findViewById(R.id.progress_dialog);
    return result;
  }

  /**
   * Checks the authentication state of the given user and reloads the
   * page when that state changed or a reload is forced.
   */
  public void checkState() {
    // Timber.tag applies only to the next log call, so it is repeated before each tagged log in
    // this class.
    Timber.tag(getClass().getSimpleName());
    Timber.d("Checking authentication state…");
    String authCookie = CookieManager.getInstance().getCookie(Web.BASE_URL);
    // Outcomes: a cookie appears while unauthenticated → mark authenticated and reload, except on
    // the deals tab; a cookie disappears while authenticated → mark unauthenticated and reload; no
    // change → reload only if mForceReload is set.
    if (authCookie != null && authCookie.contains(Web.AUTH_COOKIE)) {
      if (!mAuthenticated) {
        mAuthenticated = true;
        if (mCurrentTabIndex != TabRouter.TAB_DEALS) {
          reload(mUrl);
        }
      } else if (mForceReload) {
        reload(mUrl);
      }
    } else {
      if (mAuthenticated) {
        mAuthenticated = false;
        reload(mUrl);
      } else if (mForceReload) {
        reload(mUrl);
      }
    }
    Timber.i("User %s authenticated", mAuthenticated ? "is" : "is not");
  }

  /**
   * Getter for the authentication status
   */
  public boolean isAuthenticated() {
    return mAuthenticated;
  }

  /**
   * Sets the URL this WebView is responsible for.
   *
   * @param aUrl URL string to be handled
   */

  public void setUrl(String aUrl) {
    mUrl = aUrl;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setPageTitleListener(PageTitleListener aListener) {
    mPageTitleListener = aListener;
  }

  public void setPageLoadListener(final PageLoadListener aListener) {
    Timber.tag(getClass().getSimpleName());
    Timber.d("SET mPageLoadListener = %s", aListener);
    mPageLoadListener = aListener;
    // Replays the last loaded URL at once, so a listener attached late does not miss a page that
    // already finished.
    if (mPageLoadListener != null && mLastLoadedUrl != null) {
      mPageLoadListener.pageLoaded(mLastLoadedUrl);
    }
  }

  public void setTabSwitchListener(TabSwitchListener aListener) {
    mTabSwitchListener = aListener;
  }

  public void setRedemptionListener(RedemptionListener aRedemptionListener) {
    mRedemptionListener = aRedemptionListener;
  }

  public RedemptionListener getRedemptionListener() {
    return mRedemptionListener;
  }

  public TabSwitchListener getTabSwitchListener() {
    return mTabSwitchListener;
  }

  public void setUrlHandler(UrlHandler aHandler) {
    mUrlHandler = aHandler;
  }

  public void setForceReload(boolean aForceReload) {
    mForceReload = aForceReload;
  }

  public WebView getWebView() {
    return mWebView;
  }

  public void setTabIndex(int aId) {
    Timber.tag(getClass().getSimpleName());
    Timber.d("TAB INDEX = %d", aId);
    mCurrentTabIndex = aId;
  }

  public int getTabIndex() {
    return mCurrentTabIndex;
  }

  public void setWebView(WebView aWebView) {
    // Must be called before reload or onBackPressed, which use mWebView without a null check; it
    // also installs mClient, which drives all the load callbacks below.
    aWebView.getSettings().setJavaScriptEnabled(true);
    aWebView.setVerticalScrollBarEnabled(false);
    aWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    aWebView.setWebChromeClient(new WebChromeClient());
    aWebView.getSettings().setLoadWithOverviewMode(true);
    aWebView.getSettings().setSaveFormData(false);
    aWebView.getSettings().setSavePassword(false);
    aWebView.getSettings().setLoadsImagesAutomatically(true);
    aWebView.getSettings().setDatabaseEnabled(true);
    aWebView.getSettings().setAllowFileAccess(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      // On API 14 and above the WebView renders in software rather than through a hardware layer.
      aWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    aWebView.getSettings().setAppCacheEnabled(true);
    aWebView.setWebViewClient(mClient);
    aWebView.getSettings().setDomStorageEnabled(true);
    // Fully transparent, so whatever lies behind the WebView shows through until the page paints.
    aWebView.setBackgroundColor(0x00000000);
    aWebView.requestFocus(View.FOCUS_DOWN);
    // Requests focus on touch down and up if the view lacks it; returning false leaves the event
    // to the WebView's own handling.
    aWebView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!v.hasFocus()) {
              v.requestFocus();
            }
            break;
        }
        return false;
      }
    });
    mWebView = aWebView;
  }

  public void showDialog() {
    if (mVisible) {
      mProgress.setVisibility(View.VISIBLE);
    }
  }

  private void removeDialog() {
    mProgress.setVisibility(View.GONE);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);

    mVisible = isVisibleToUser;

    // mProgress is null before onCreateView, and the hint can arrive earlier, hence the null
    // checks; nothing changes when no load is in progress.
    if (!mVisible && mProgress != null && mIsLoading) {
      mProgress.setVisibility(View.GONE);
    } else if (mVisible && mProgress != null && mIsLoading) {
      mProgress.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Case-sensitive substring test: a URL containing "Logout" marks the user unauthenticated before
   * the page loads, and checkState later sees no change to act on.
   */
  private void checkAuth(String aUrl) {
    if (aUrl.contains("Logout")) {
      mAuthenticated = false;
    }
  }

  /**
   * Check URL to see if we handle it.
   *
   * @param aView WebView that sent the URL
   * @param aUrl URL string to be checked for handling
   */
  public void handlePageLoad(final WebView aView, final String aUrl) {
    Timber.tag(getClass().getSimpleName());
    Timber.d("handle page load: %s", aUrl);
    removeDialog();

    //Imp : If add to cart happens we need to move the page to cart and refresh the cart.
    if (!aUrl.contains("theidealmeal") && aUrl.contains("addtocart") && !getActivity().findViewById(R.id.cart_image).isSelected()) {
      aView.clearView();
      mTabSwitchListener.setRefreshCart(true);
      mTabSwitchListener.selectTab(TabRouter.TAB_CART);
      aView.goBack();
    }

    if (aUrl.contains("theidealmeal") && mRedemptionListener != null) {
      mRedemptionListener.setRedemptionFlow(true);
    }

    // getWebView().getUrl() may return null, and the exception is logged and ignored. Example: the
    // current URL holds ".../Checkout/Confirmation" and aUrl holds "listing", so the history is
    // cleared below.
    try {
      //Detect the Listing page and clear history
      if (getWebView().getUrl().toLowerCase().contains("checkout/confirmation")
          && aUrl.contains("listing")) {
        mClearHistory = true;
      }
    } catch (Exception ex) {
      Timber.e(ex, "EXCEPTION: getWebView().getUrl().toLowerCase().contains(\"checkout/confirmation\") && aUrl.contains(\"listing\")");
    }

    // Clearing after the page has finished leaves the new page as the only history entry; the same
    // step consumes the flag set by onBackPressed.
    if (mClearHistory) {
      Timber.d("CLEARING HISTORY");
      mWebView.clearHistory();
      mClearHistory = false;
    }

    // Certificate pages re-read the auth cookie, so the login state follows the cookie rather than
    // the last value of mAuthenticated.
    if (aUrl.contains(Web.CERTIFICATE)) {
      String authCookie = CookieManager.getInstance().getCookie(Web.BASE_URL);
      if (authCookie != null && authCookie.contains(Web.AUTH_COOKIE)) {
        mAuthenticated = true;
      } else {
        mAuthenticated = false;
      }
    }

    Timber.tag(getClass().getSimpleName());
    Timber.d("mPageLoadListener = %s", mPageLoadListener);
    if (mPageLoadListener != null) {
      mPageLoadListener.pageLoaded(aUrl);
    }
    // Stored after notifying, so setPageLoadListener can replay it to a listener attached later.
    mLastLoadedUrl = aUrl;
    if (mPageTitleListener != null) {
      Timber.tag(getClass().getSimpleName());
      Timber.d("fetching page title…");
      mPageTitleListener.updateTitle();
    }
  }

  /**
   * Opens the URL in whichever app handles ACTION_VIEW; when none does, the error is only logged
   * and nothing else happens.
   */
  private void handleActionIntent(String aUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Timber.e(e, "no app opens %s", aUrl);
    }
  }

  private boolean isActionIntentUrl(String aUrl, HashMap<String, String> aUrlParams) {
    String scheme = Uri.parse(aUrl).getScheme();
    if (scheme == null) {
      return false;
    }
    if (scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("mailto")) {
      return true;
    }
    if (aUrl.startsWith(Web.BASE_URL + Web.FULL_SITE)) {
      return true;
    }
    return aUrlParams.containsKey("daddr")
        && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
  }

  /**
   * A true result tells shouldOverrideUrlLoading that the URL was consumed; a false result lets
   * the WebView load it itself. Example: the router names another tab → that tab is selected, with
   * the URL passed along when TabRouter.shouldReload says so → true.
   */
  public boolean switchTabOrLoad(String aUrl) {
    int id = mRouter.getTabIndexForUrl(aUrl, mCurrentTabIndex);
    if (id == TabRouter.STAY) {
      return reloadWithSuccess(aUrl);
    } else {
      // A target equal to the current tab, or no listener to switch tabs, falls through to loading
      // in place.
      if (id != mCurrentTabIndex && mTabSwitchListener != null) {
        if (TabRouter.shouldReload(id, mCurrentTabIndex)) {
          mTabSwitchListener.selectTabWithUrl(id, aUrl);
        } else {
          mTabSwitchListener.selectTab(id);
        }
        return true;
      } else {
        return reloadWithSuccess(aUrl);
      }
    }
  }

  /**
   * Only flags certificate and cart refreshes for checkout or used-certificate URLs; result stays
   * false, so the WebView goes on to load aUrl itself.
   */
  public boolean reloadWithSuccess(String aUrl) {
    boolean result = false;
    if (aUrl.contains("checkout") || aUrl.contains("MyCertificateDetailUsed")) {
      if (mTabSwitchListener != null) {
        mTabSwitchListener.setRefreshCert(true);
        mTabSwitchListener.setRefreshCart(true);
      }
    }
    return result;
  }

  /**
   * A null URL is ignored. Checkout and used-certificate pages also mark the certificate and cart
   * tabs for refresh, as in reloadWithSuccess.
   */
  public void reload(String aUrl) {
    if (aUrl != null) {
      if (aUrl.contains("checkout") || aUrl.contains("MyCertificateDetailUsed")) {
        if (mTabSwitchListener != null) {
          mTabSwitchListener.setRefreshCert(true);
          mTabSwitchListener.setRefreshCart(true);
        }
      }
      mWebView.loadUrl(aUrl);
    }
  }

  /**
   * Returning true consumes the URL, and mClient then skips all of its own routing.
   */
  public interface UrlHandler {
    boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams);
  }

  /**
   * URLs holding the "{{lat}}" placeholder are not parsed; they yield a single "lat" entry with
   * the placeholder as its value. For a repeated name, getQueryParameter gives the first value,
   * and any parse error leaves the map empty or partly filled.
   */
  private HashMap<String, String> parseParameters(String aUrl) {
    HashMap<String, String> urlParams = new HashMap<String, String>();
    try {
      if (aUrl.contains("{{lat}}")) {
        urlParams.put("lat", "{{lat}}");
      } else {
        Uri uri = Uri.parse(aUrl);
        Set<String> paramNames = uri.getQueryParameterNames();
        Iterator<String> it = paramNames.iterator();
        while (it.hasNext()) {
          String key = it.next();
          urlParams.put(key, uri.getQueryParameter(key));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return urlParams;
  }

  public void setCookie(String aUrl) {
    //Explicitly set the domain here so the cookies are scoped to the mobile site
    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
    CookieManager cookieManager = CookieManager.getInstance();
    String cookie = "nativeApp=true; domain=" + Web.DOMAIN;
    String mobiCookie = "stop_mobi=true; domain=" + Web.DOMAIN;
    String paypal = "Version=2.2; domain=" + Web.DOMAIN;
    cookieManager.setCookie(aUrl, cookie);
    cookieManager.setCookie(aUrl, mobiCookie);
    cookieManager.setCookie(aUrl, paypal);

    cookieSyncManager.sync();
  }

  /**
   * Every WebView passed to setWebView shares this client, so its callbacks act on this fragment's
   * fields.
   */
  private WebViewClient mClient = new WebViewClient() {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      Timber.d("[%s] should override url loading?  %s", getClass().getSimpleName(), url);

      // Order: parse params, check for logout, ask the custom handler, then the universal routing;
      // a true result stops the WebView from loading the URL.
      HashMap<String, String> urlParams = parseParameters(url);
      checkAuth(url);

      if (mUrlHandler != null) {
        Timber.d("checking mUrlHander[%s]…", mUrlHandler.getClass().getSimpleName());
        if (mUrlHandler.handleUrl(url, urlParams)) {
          Timber.tag(mUrlHandler.getClass().getSimpleName());
          Timber.d("UrlHandler[%s] HANDLED: %s", mUrlHandler.getClass().getSimpleName(), url);
          return true;
        }
      }

      boolean result = handleUniversal(url, urlParams);

      // Runs after handleUniversal, whose result is still returned. It tries the market: scheme
      // first and falls back to the web store page when no app handles it.
      if (url.contains("store/apps/details")) {

        try {
          getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.restaurant.mobile")));
        } catch (ActivityNotFoundException anfe) {
          getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.restaurant.mobile")));
        }
        view.stopLoading();
      }

      Timber.tag(getClass().getSimpleName());
      Timber.d("URL UNIVERSAL %s: %s", result ? "HANDLED" : "UNHANDLED", url);
      return result;
    }

    private boolean handleUniversal(final String aUrl, HashMap<String, String> aUrlParams) {
      // RED_CART URLs skip routing and return true, so the WebView never navigates to them;
      // action-intent URLs also return true once handed to another app.
      boolean result = true;
      if (isActionIntentUrl(aUrl, aUrlParams)) {
        handleActionIntent(aUrl);
      }
      else if (!aUrl.contains(Web.RED_CART)) {
        result = switchTabOrLoad(aUrl);
      }
      return result;
    }

    public void onPageStarted(WebView aView, String aUrl, Bitmap aBit) {
      mIsLoading = true;
      showDialog();

      // A RED_CART page that starts loading anyway is stopped here, though mIsLoading stays true
      // until onPageFinished.
      if (aUrl.contains(Web.RED_CART)) {
        aView.stopLoading();
      }
    }

    @Override
    public void onLoadResource(WebView aView, String aUrl) {
      // On the deals tab, a RED_CART resource load is passed to the UrlHandler with empty
      // parameters; on every tab the load is then stopped.
      if (aUrl.contains(Web.RED_CART)) {
        if (mUrlHandler != null && mCurrentTabIndex == TabRouter.TAB_DEALS) {
          mUrlHandler.handleUrl(aUrl, new HashMap<String, String>());
        }
        aView.stopLoading();
      }
    }

    public void onPageFinished(WebView aView, String aUrl) {
      // Clears the loading flag before handlePageLoad hides the progress view.
      mIsLoading = false;
      Timber.tag(getClass().getSimpleName());
      Timber.d("page finished: %s", aUrl);
      handlePageLoad(aView, aUrl);
    }

  };

  @Override
  public boolean onBackPressed() {
    // true means the back press was consumed. With no history on a listing page other than the
    // restaurant search it opens that search instead. false lets the activity handle back.
    boolean result = true;
    // We're on a page that we might want to override the back button for
    if (mWebView.canGoBack()) {
      // Normal back button event, just go back
      mWebView.goBack();
    } else {
      // If we're on a listing page, we want to go back to search
      if (getWebView().getUrl() != null
          && getWebView().getUrl().contains(Web.LISTING)
          && !getWebView().getUrl().contains("FindRestaurants")) {
        // RED_HOME is loaded in place of a back navigation, since this WebView has no history
        // left.
        getWebView().loadUrl(Web.RED_HOME);
        // Set flag to clear history on page load, this cannot happen here because the page hasn't
        // loaded yet
        mClearHistory = true;
      } else {
        // We went back without repurposing the hw button
        result = false;
      }
    }
    return result;
  }

}
