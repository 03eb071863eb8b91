/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A view holding one GoogleMap, whose markers it lists one under another. */
public class MapView extends LinearLayout {
    private final GoogleMap mMap = new GoogleMap(this);

    public MapView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        setOrientation(VERTICAL);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    public void onCreate(Bundle aSavedState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle aOutState) {
    }

    public void onDestroy() {
    }
}
