/*
 * Callback that switches the redemption flow on or off.
 */
package com.restaurant.mobile;

public interface RedemptionListener {

	void setRedemptionFlow(boolean aFlow);

}
