/*
 * Shows the account page in a WebView tab. onCreateView reuses or inflates the web layout, sets
 * the URL and its cookie, and hands the WebView to the hosting activity, which must implement
 * PageLoadListener. It then loads the page, hides the action bar logo and records the account tab
 * index. handleUrl only observes navigation and always returns false.
 */
package com.restaurant.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

public class AccountFragment extends WebViewFragment implements WebViewFragment.UrlHandler {

	private String TAG = AccountFragment.class.getSimpleName();
	private PageLoadListener mPageLoadListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, aContainer, savedInstanceState);
		View result = getView();
		if(result == null) {
			result = inflater.inflate(R.layout.web_fragment, aContainer, false);
		}
		
		setUrl("https://mobile.mealdeals.example/Account/MyAccount");
		setCookie(getUrl());
		setWebView((WebView)result.findViewById(R.id.web_view));
		// The cast throws ClassCastException unless the hosting activity implements
		// PageLoadListener.
		mPageLoadListener = (PageLoadListener)getActivity();
		mPageLoadListener.webViewLoaded(getWebView());
		setUrlHandler(this);
		
		getWebView().loadUrl(getUrl());
		getWebView().setContentDescription("account");
		//hide the logo in the actionbar
		((View)getActivity().findViewById(R.id.logo)).setVisibility(View.INVISIBLE);
		
		setTabIndex(TabRouter.TAB_ACCOUNT);
		
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle aSavedInstance) {
		super.onActivityCreated(aSavedInstance);
	}

	@Override
	public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams) {
		
		// The check looks at the page currently shown, not at aUrl. So any navigation that starts
		// from the account page flags certificates for a refresh, and the null checks skip the
		// case where nothing has loaded yet.
		if(getWebView().getUrl() != null) {
			if(getWebView().getUrl().contains("/Account/MyAccount")) {
				if(getTabSwitchListener() != null) getTabSwitchListener().setRefreshCert(true);
			}
		}
		return false;
	}
	
}
