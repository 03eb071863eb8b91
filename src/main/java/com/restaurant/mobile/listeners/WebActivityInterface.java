/*
 * Declares page-load, title, redemption-flow and tab-selection callbacks in one interface;
 * selectTab is overloaded with an optional URL.
 */
package com.restaurant.mobile.listeners;

import android.webkit.WebView;

public interface WebActivityInterface {
	/**
	 * Update url, title, etc.
	 * @param aUrl
	 */
	void pageLoaded(String aUrl);
	
	void webViewLoaded(WebView aWebView);

	void setRedemptionFlow(boolean aIsRedemptionFlow);
	
	void updateTitle();
	
	void selectTab(int position);
	
	void selectTab(int position, String aUrl);
}
