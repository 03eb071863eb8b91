/*
 * Callbacks for selecting tabs and flagging cart or certificate refreshes.
 */
package com.restaurant.mobile;

public interface TabSwitchListener {

	void selectTab(int aId);
	void selectTabWithUrl(int aId, String aUrl);
	void setRefreshCart(boolean aRefresh);
	void setRefreshCert(boolean aRefresh);

}
