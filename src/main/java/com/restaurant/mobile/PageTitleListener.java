/*
 * Callback asking the listener to refresh its displayed title.
 */
package com.restaurant.mobile;

public interface PageTitleListener {

	void updateTitle();

}
