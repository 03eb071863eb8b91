/*
 * Holds the app's custom Maps receive permission name as a constant.
 */
package com.restaurant.mobile;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.restaurant.mobile.permission.MAPS_RECEIVE";
    }
}
