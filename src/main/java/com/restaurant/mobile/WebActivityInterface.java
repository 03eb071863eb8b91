/*
 * One contract for title, page-load, tab-selection and redemption-flow callbacks; selectTab
 * optionally carries a URL.
 */
package com.restaurant.mobile;

import android.webkit.WebView;

public interface WebActivityInterface {

	void updateTitle();

	void pageLoaded(String aUrl);

	void webViewLoaded(WebView aWebView);

	void selectTab(int aId);

	void selectTab(int aId, String aUrl);

	void setRedemptionFlow(boolean aFlow);
}
