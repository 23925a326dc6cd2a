// Stand-in for the Google Maps SDK class of the same name: keeps what is added, the camera and the
// style, and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    final List<Circle> circles = new ArrayList<Circle>();
    final List<Marker> markers = new ArrayList<Marker>();
    final UiSettings uiSettings = new UiSettings();
    LatLng cameraTarget = new LatLng(0, 0);
    float cameraZoom = 2f;
    float minZoom = 2f;
    float maxZoom = 21f;
    MapStyleOptions style;
    /**
     * Only stored: nothing in this stub ever calls it, whereas the Maps SDK calls it when the user
     * taps a clickable ground overlay.
     */
    OnGroundOverlayClickListener groundOverlayClickListener;

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    GoogleMap() {
    }

    /**
     * This stub makes no thread check, whereas the SDK's GoogleMap throws when it is read or
     * changed off the UI thread.
     */
    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
        cameraZoom = Math.max(minZoom, Math.min(maxZoom, cameraZoom));
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
        cameraZoom = Math.max(minZoom, cameraZoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
        cameraZoom = Math.min(maxZoom, cameraZoom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // True when the style parses (a style is a JSON array); null goes back to the default style.
    public boolean setMapStyle(MapStyleOptions options) {
        if (options != null) {
            try {
                new JSONArray(options.toString());
            } catch (JSONException e) {
                return false;
            }
        }
        style = options;
        return true;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        groundOverlayClickListener = listener;
    }

    public void clear() {
        groundOverlays.clear();
        circles.clear();
        markers.clear();
    }
}
