/*
 * Callback interface for selecting a tab by position, optionally with a URL, and setting refresh
 * flags.
 */
package com.restaurant.mobile.listeners;

public interface TabSwitchListener {
	
	public void selectTab(int position);
	public void selectTabWithUrl(int position, String aUrl);
	public void setRefreshCart(boolean refreshCart);
	public void setRefreshCert(boolean refreshCert);

}
