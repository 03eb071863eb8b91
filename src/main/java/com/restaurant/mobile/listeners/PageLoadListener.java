package com.restaurant.mobile.listeners;

import android.webkit.WebView;

/**
 * Implementers receive the loaded URL, the WebView and a refresh-cert flag.
 */
public interface PageLoadListener {
	/**
	 * Update url, title, etc.
	 * @param aUrl
	 */
	public void pageLoaded(String aUrl);
	
	public void webViewLoaded(WebView aWebView);

	public void setRefreshCert(boolean aRefreshCert);
}
