/*
 * Callback interface that turns redemption-flow mode on or off.
 */
package com.restaurant.mobile.listeners;

public interface RedemptionListener {
	public void setRedemptionFlow(boolean aIsRedemptionFlow);
}
