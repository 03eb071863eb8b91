/* Stand-in for Google Play services, which these machines lack: only the members that the app calls. */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** Shows each marker in its MapView as a clickable line of text; a click opens its info window. */
public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker aMarker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition aPosition);
    }

    private final MapView mView;
    private OnInfoWindowClickListener mInfoWindowClickListener;
    private OnCameraChangeListener mCameraChangeListener;
    private CameraPosition mCameraPosition;

    GoogleMap(MapView aView) {
        mView = aView;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener aListener) {
        mInfoWindowClickListener = aListener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener aListener) {
        mCameraChangeListener = aListener;
    }

    /** Keeps the new position and tells the listener, as a map does once it has moved. */
    public void moveCamera(CameraUpdate aUpdate) {
        mCameraPosition = aUpdate.mPosition;
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }

    public Marker addMarker(MarkerOptions aOptions) {
        final Marker marker = new Marker(aOptions.getTitle(), aOptions.getSnippet());
        TextView line = new TextView(mView.getContext());
        line.setText(marker.getTitle() + "\n" + marker.getSnippet());
        line.setPadding(16, 16, 16, 16);
        if (aOptions.getIcon() != null) {
            line.setTextColor(Color.HSVToColor(new float[] {aOptions.getIcon().getHue(), 1f, 0.6f}));
        }
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                if (mInfoWindowClickListener != null) {
                    mInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mView.addView(line);
        return marker;
    }
}
