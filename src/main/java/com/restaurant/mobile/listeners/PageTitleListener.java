package com.restaurant.mobile.listeners;

/**
 * Takes no arguments, so the implementer must find the current title itself.
 */
public interface PageTitleListener {
	/**
	 * Update url, title, etc.
	 */
	public void updateTitle();
}
