// Stand-in for the Google Maps SDK class of the same name: keeps its place, look and order on the
// map, draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> map;
    LatLng position;
    final float width;
    final float height;
    float bearing;
    float zIndex;
    BitmapDescriptor image;
    boolean visible;

    // Made by GoogleMap.addGroundOverlay; map is the map's list of ground overlays.
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> map) {
        this.map = map;
        this.position = options.position;
        this.width = options.width;
        this.height = options.height;
        this.zIndex = options.zIndex;
        this.image = options.image;
        this.visible = options.visible;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setBearing(float bearing) {
        this.bearing = (bearing % 360f + 360f) % 360f;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
