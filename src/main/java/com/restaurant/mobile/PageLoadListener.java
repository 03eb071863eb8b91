/*
 * Callbacks for page and WebView load events and certificate refresh flags.
 */
package com.restaurant.mobile;

import android.webkit.WebView;

public interface PageLoadListener {

	void pageLoaded(String aUrl);

	void webViewLoaded(WebView aWebView);

	void setRefreshCert(boolean aRefresh);

}
