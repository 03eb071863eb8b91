/*
 * Shows the certificates page in a WebView tab and acts as its own URL handler. handleUrl keeps
 * the user from landing on a certificate detail again straight from a used-certificate detail
 * page.
 */
package com.restaurant.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

public class CertFragment extends WebViewFragment implements WebViewFragment.UrlHandler {

	private String TAG = CertFragment.class.getSimpleName();
	private PageLoadListener mPageLoadListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, aContainer, savedInstanceState);
		View result = getView();
		if(result == null) {
			result = inflater.inflate(R.layout.web_fragment, aContainer, false);
		}
		
		setUrl("https://mobile.mealdeals.example/Account/MyCertificates");
		setCookie(getUrl());
		setWebView((WebView)result.findViewById(R.id.web_view));
		mPageLoadListener = (PageLoadListener) getActivity();
		mPageLoadListener.webViewLoaded(getWebView());
		getWebView().loadUrl(getUrl());
		getWebView().setContentDescription("cert");
		//hide the logo in the actionbar
		((View)getActivity().findViewById(R.id.logo)).setVisibility(View.INVISIBLE);
		setUrlHandler(this);
		
		setTabIndex(TabRouter.TAB_CERT);
		
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle aSavedInstance) {
		super.onActivityCreated(aSavedInstance);
	}
	
	@Override
	public boolean handleUrl(String aUrl, HashMap<String, String> aUrlParams) {
		boolean result = false;
		if(getWebView().getUrl() != null) {
			// The current page is checked for "MyCertificateDetailUsed" and the new URL for
			// "MyCertificateDetail", a substring that also matches used-detail URLs. When both
			// match, the WebView steps back twice instead and the method returns true; in every
			// other case it returns false.
			if(getWebView().getUrl().contains("MyCertificateDetailUsed")) { 
				if(aUrl.contains("MyCertificateDetail")) {
					getWebView().goBack();
					getWebView().goBack();
					result = true;
				}
			} 
		} 
		return result;
	}

}
