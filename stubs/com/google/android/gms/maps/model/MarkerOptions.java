/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;

    /** The stand-in lists markers as text, so it does not keep their position. */
    public MarkerOptions position(LatLng aPosition) {
        return this;
    }

    public MarkerOptions title(String aTitle) {
        mTitle = aTitle;
        return this;
    }

    public MarkerOptions snippet(String aSnippet) {
        mSnippet = aSnippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor aIcon) {
        mIcon = aIcon;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
