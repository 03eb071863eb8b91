/*
 * Hosts a WebView handed in through setWebView and gives it a WebViewClient that takes over every
 * link. An optional UrlHandler sees each URL first. After that, phone, mail, map and stop URLs
 * open as outside intents, and the rest either switch tabs through TabRouter and the
 * TabSwitchListener or load in place through reload. When a page finishes, handlePageLoad
 * redirects add-to-cart pages, toggles the logo, clears flagged history, syncs the login flag from
 * the .ASPXAUTH cookie and notifies listeners. setWebView has to run before onResume, reload or
 * onBackPressed, which all use the stored WebView.
 */
package com.restaurant.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Fragment to display a web client
 */
public abstract class WebViewFragment extends SherlockFragment implements MainActivity.NativeBackButtonListener {	
	private String TAG = "WebViewFragment";
	/**
	 * Last known login state; set from the .ASPXAUTH cookie and cleared when a Logout link is
	 * followed.
	 */
	private boolean mAuthenticated = false;
	/**
	 * When true, checkState reloads the current URL even if the login state has not changed.
	 */
	private boolean mForceReload = false;
	private boolean mVisible = true;
	private WebView mWebView = null;
	private String mUrl;
	/**
	 * True between onPageStarted and onPageFinished, so a visibility change can restore or hide
	 * the progress view mid-load.
	 */
	private boolean mIsLoading = false;
	private PageTitleListener mPageTitleListener;
	private PageLoadListener mPageLoadListener;
	private UrlHandler mUrlHandler;
	/**
	 * Set to wipe the back history the next time a page finishes, leaving that page as the only
	 * entry.
	 */
	private boolean mClearHistory = false;
	private TabRouter mRouter = new TabRouter();
	/**
	 * Stays -1 until setTabIndex is called; TabRouter compares it with the tab a URL belongs to.
	 */
	private int mCurrentTabIndex = -1;
	private View mProgress;
	private TabSwitchListener mTabSwitchListener;
	private RedemptionListener mRedemptionListener;
	private ImageView mLogo;


	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedState) {
		super.onCreateView(aInflater, aContainer, aSavedState);
		View result = getView();
		
		if (result == null) {
			result = aInflater.inflate(R.layout.web_fragment, aContainer, false);
		}
		// The logo and progress view are looked up in the activity's layout, not this fragment's.
		mLogo = (ImageView) getActivity().findViewById(R.id.logo);
		mProgress = getActivity().findViewById(R.id.progress_dialog);
		// mUrl may still be null here, in which case checkAbout hides the logo.
		checkAbout(mUrl);

		return result;
	}
        
	@Override
	public void onActivityCreated(Bundle aSavedState) {
    	super.onActivityCreated(aSavedState);
	}
    
    public void onResume() {
    	super.onResume();
    	// Needs setWebView to have run; a null URL before any load is treated as not-About.
    	checkAbout(getWebView().getUrl());
    }
    
    public void onPause() { 
    	super.onPause();
    }
    
    /**
     * Compares the presence of the .ASPXAUTH cookie with mAuthenticated and reloads mUrl when they
     * disagree, updating the flag. A fresh login does not reload on the deals tab, but a logout
     * always does. With no change, a reload happens only when mForceReload is set. Example: flag
     * false, cookie now present, tab not deals: flag becomes true and mUrl reloads.
     */
    public void checkState() {
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie("http://app.dinerapp.example");
		int authIndex = cookie == null ? -1 : cookie.indexOf(".ASPXAUTH");
		
		if (authIndex > -1) {
				if (!mAuthenticated ) {
					mAuthenticated = true;
					if (mCurrentTabIndex != TabRouter.TAB_DEALS) {
						reload(mUrl);
					}
				} else if (mForceReload) {
					reload(mUrl);
				}
		}
    	else {
    		if (mAuthenticated) {
    			mAuthenticated = false;
    			reload(mUrl);		
    		} else if (mForceReload) {
    			reload(mUrl);
    		}
    	}

    }
    
    public void setUrl(String aUrl) {
    	mUrl = aUrl;
    }
    
    public String getUrl() {
    	return mUrl;
    }
	
    public void setPageTitleListener(PageTitleListener aListener) {
    	mPageTitleListener = aListener;
    } 
    
    public void setPageLoadListener(PageLoadListener aListener) {
    	mPageLoadListener = aListener;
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
    
    public void setWebViewClient(WebViewClient aClient) {
    	// Throws if setWebView has not yet stored a WebView; the new client replaces mClient and
    	// its link handling.
    	mWebView.setWebViewClient(aClient);
    }
    
    public void setTabIndex(int aId) {
    	Log.d("LOG", "Setting tab " + aId);
    	mCurrentTabIndex = aId;
    }
    
    public int getTabIndex() {
        return mCurrentTabIndex;
    }
    
    public void setWebView(final WebView aWebView) {
    	// Applies JavaScript, storage, cache and layout settings, installs mClient and a
    	// focus-restoring touch listener, and stores the view last.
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
		
        if(Build.VERSION.SDK_INT >= 14) {
            aWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
    	aWebView.getSettings().setAppCacheEnabled(true);
    	
    	aWebView.setWebViewClient(mClient);
		aWebView.getSettings().setDomStorageEnabled(true);
		aWebView.setBackgroundColor(0x00000000);
		
		aWebView.requestFocus(View.FOCUS_DOWN);
		aWebView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_UP:
		                // A tap refocuses the WebView if it lost focus; returning false leaves the
		                // touch to the WebView's own handling.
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
    
  private WebViewClient mClient = new WebViewClient() {
  
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("LOG", mCurrentTabIndex + " URL: " + url);
			// Query parameters are parsed once and passed to both the UrlHandler and the built-in
			// handling.
			HashMap<String, String> urlParams = parseParameters(url);
			// Only logouts are detected from the link; logins are picked up from the cookie later.
			checkAuth(url);
					
			// When the handler returns true the URL is consumed and nothing below runs, not even
			// the Play Store check.
			if (mUrlHandler != null) {
				if (!mUrlHandler.handleUrl(url, urlParams)) {
					handleUniversal(url, urlParams);
				} else {
					return true;
				}
			} else {
				handleUniversal(url, urlParams);
			}
			
			// Play Store detail links open the store app through the market scheme, falling back
			// to the web page if no app handles it, and the load is stopped.
			if (url.contains("store/apps/details")) {
				try {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.dinerapp")));
				} catch (ActivityNotFoundException e) {
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.dinerapp")));
				}
				view.stopLoading();
			}
			// Every path returns true, so the WebView never follows a link itself; pages it shows
			// come from loadUrl calls such as reload.
			return true;
		}
		
		private void handleUniversal(String aUrl, HashMap<String, String> aUrlParams) {
			// Links with a daddr parameter, tel: or mailto: links and the mobilestop URL leave the
			// app as ACTION_VIEW intents; update/credit links are dropped and everything else is
			// routed by tab.
			if (aUrlParams.containsKey("daddr") || aUrl.contains("tel:") || aUrl.contains("mailto:") || aUrl.contains("http://app.dinerapp.example/?mobilestop=true")) {
				handleActionIntent(aUrl);
			} else if (!aUrl.contains("update/credit") ){
				switchTabOrLoad(aUrl);
			}
		}
		
		@Override
		public void onPageStarted(WebView aView, String aUrl, Bitmap aBit) {
			mIsLoading = true;
			showDialog();
			
			// The logo stays only on About pages; update/credit pages are stopped before they
			// load.
			if (!aUrl.contains("About")) {
				mLogo.setVisibility(View.GONE);
			}
			
			if (aUrl.contains("update/credit")) {
				aView.stopLoading();
			}
		}
		
		public void onLoadResource(WebView aView, String aUrl) {
		   // Update/credit resource requests reach the UrlHandler, with no parameters, only on the
		   // deals tab, and are always stopped.
		   if (aUrl.contains("update/credit")) {
		    	if (mUrlHandler != null && mCurrentTabIndex == TabRouter.TAB_DEALS) {
		    		mUrlHandler.handleUrl(aUrl, new HashMap<String, String>());
		    	}
		    	aView.stopLoading();
		    }
		}
		
		@Override
		public void onPageFinished(WebView aView, String aUrl) {
			mIsLoading = false;
			Log.d("PAGE", "Finished " + aUrl);
			handlePageLoad(aView, aUrl);
		}
		};
		
		private void checkAuth(String aUrl) {
			if (aUrl.contains("Logout")) {
	    		mAuthenticated = false;
	    	}
		}
		
		private void checkAbout(String aUrl) {
			// The logo is visible only when the URL contains "About"; a null URL hides it.
			if (aUrl == null) {
				mLogo.setVisibility(View.GONE);
			} else if (!aUrl.contains("About")) {
				mLogo.setVisibility(View.GONE);
			} else {
				mLogo.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Runs for each finished page. It hides the progress view, applies the add-to-cart
		 * redirect, shows the logo or starts redemption, and clears history flagged earlier. It
		 * then refreshes the login flag on certificate pages, notifies both listeners and flags a
		 * history clear after a confirmation-to-listing step.
		 */
		public void handlePageLoad(WebView aView, String aUrl) {
			Log.d("Web", "url " + aUrl);
			removeDialog();
			if (!aUrl.contains("theidealmeal")) {					
				// An add-to-cart page outside theidealmeal, reached while the cart tab image is
				// not selected, is cleared. The cart is flagged for refresh, the cart tab is
				// selected and this WebView steps back a page.
				if (aUrl.contains("addtocart")) {
					if (!getActivity().findViewById(R.id.cart_image).isSelected()) {
						//close self if not cart page
						aView.clearView();
						mTabSwitchListener.setRefreshCart(true);
						mTabSwitchListener.selectTab(TabRouter.TAB_CART);
						aView.goBack();
					}
				}
			}
			
	   		if (aUrl.contains("About")) {
	    		mLogo.setVisibility(View.VISIBLE);
	    		mLogo.bringToFront();
	    	} else if (aUrl.contains("theidealmeal")) {
				startRedemption(aUrl);
			}
	   		
			// The flag is reset right away so the history is wiped only once.
			if (mClearHistory) {
	    		mWebView.clearHistory();
	    		mClearHistory = false;
	    	}	    	
	    	
	    	//check cookie if my certificate is loaded
	    	if (aUrl.contains("/Account/MyCertificate")) {
	    		// Sets the flag either way from the cookie, without reloading.
	    		CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie("http://app.dinerapp.example");
				int authIndex = cookie == null ? -1 : cookie.indexOf(".ASPXAUTH");
				
				if (authIndex > -1) {
					mAuthenticated = true;
				} else {
						mAuthenticated = false;
						
				}
	    	} 
	    	
			if (mPageLoadListener != null) {
				mPageLoadListener.pageLoaded(aUrl);
			}
			
			if (mPageTitleListener != null) {
	    		mPageTitleListener.updateTitle();
	    	}			
			
			try {
				// Leaving checkout confirmation for a listing page flags history to be cleared
				// when the next page finishes; a null current URL throws here and is only logged.
				if (getWebView().getUrl().toLowerCase().contains("checkout/confirmation") && aUrl.contains("listing")) {
					mClearHistory = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	
		public void startRedemption(String aUrl) {
			// The URL is not used; the redemption flow is simply switched on.
			mRedemptionListener.setRedemptionFlow(true);
			
		}

		private void handleActionIntent(String aUrl) {

        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
        	try {
        		startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		e.printStackTrace();
        	}
        }
        
        public void switchTabOrLoad(String aUrl) {
        	// Asks TabRouter which tab owns the URL. STAY loads it here. Another tab is selected
        	// through the listener, with the URL passed along only when shouldReload says so. The
        	// current tab, or a missing listener, loads it here.
        	int id = mRouter.getTabIndexForUrl(aUrl, mCurrentTabIndex);
			if (id == TabRouter.STAY) {
				reload(aUrl);
			} else {
				if (id != mCurrentTabIndex && mTabSwitchListener != null) {
					if (TabRouter.shouldReload(id, mCurrentTabIndex)) {
						mTabSwitchListener.selectTabWithUrl(id, aUrl);
					} else {
						mTabSwitchListener.selectTab(id);					
					}
					return;
				} else {
					reload(aUrl);
				}
			}
        }
        
        public void reload(String aUrl) {
        	// Checkout and used-certificate URLs flag both certificate and cart for refresh before
        	// loading, when a listener is set.
        	if ((aUrl.contains("checkout") || aUrl.contains("MyCertificateDetailUsed")) && mTabSwitchListener != null) {
        		mTabSwitchListener.setRefreshCert(true);
        		mTabSwitchListener.setRefreshCart(true);
        	}
        	mWebView.loadUrl(aUrl);
        }

		
		public void showDialog() {
			// A load in a hidden fragment does not show the shared progress view.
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
	       // Keeps the progress view in step with visibility only while a page is loading.
	       mVisible = isVisibleToUser;
	       
	       if (!mVisible && mProgress != null && mIsLoading) {
	    	   mProgress.setVisibility(View.GONE);
	       } else if (mVisible && mProgress != null && mIsLoading) {
	    	   mProgress.setVisibility(View.VISIBLE);
	       }
	       
	       // mLogo is set in onCreateView; before that the logo check is skipped.
	       if (mLogo != null) {
	    	   checkAbout(getWebView().getUrl());
	       }
	    }
		
		private HashMap<String, String> parseParameters(String aUrl) {
			// Builds a name-to-value map from the query string. A URL with the {{lat}} placeholder
			// is not a valid java.net.URI, so it yields only lat mapped to the placeholder.
			// Repeated names keep the last value, e.g. ?a=1&a=2 gives a=2, and an unparsable URL
			// gives an empty map.
			HashMap<String, String> urlParams = new HashMap<String, String>();
			try {

				if (aUrl.contains("{{lat}}")) {
					urlParams.put("lat", "{{lat}}");
				} else {
					List<NameValuePair> list = URLEncodedUtils.parse(new URI(aUrl), "utf-8");
					for (int i = 0; i < list.size(); i++) {
						urlParams.put(list.get(i).getName(),list.get(i).getValue());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return urlParams;
		}
		
		public void setCookie(String aUrl) {
			// Sets three cookies for the domain against aUrl, then syncs the cookie store.
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
			CookieManager cookieManager = CookieManager.getInstance();

			String cookie = "nativeApp=true; domain=app.dinerapp.example";
			String mobiCookie = "stop_mobi=true; domain=app.dinerapp.example";
			String paypal = "Version=2.3; domain=app.dinerapp.example";

			cookieManager.setCookie(aUrl, cookie);
			cookieManager.setCookie(aUrl, mobiCookie);
			cookieManager.setCookie(aUrl, paypal);
			cookieSyncManager.sync();
		}
		
		@Override
		public boolean onBackPressed() {
			boolean handled = true;
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else if (getWebView().getUrl().contains("/listing") && !getWebView().getUrl().contains("FindRestaurants")) {
				getWebView().loadUrl("https://app.dinerapp.example/theidealmeal/listing/FindRestaurants");
				mClearHistory  = true;
			} else {
				handled = false;
			}
			return handled;
		}

		/**
		 * Returning true marks the URL as consumed; false lets the fragment's own handling run.
		 */
		public interface UrlHandler {
			public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams);
		}
		
}
