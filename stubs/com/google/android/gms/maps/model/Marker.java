/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps.model;

public class Marker {
    private final String mTitle;
    private final String mSnippet;

    public Marker(String aTitle, String aSnippet) {
        mTitle = aTitle;
        mSnippet = aSnippet;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
