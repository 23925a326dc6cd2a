// Stand-in for the Google Maps SDK class of the same name: keeps its position and icon, draws
// nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    LatLng position;
    BitmapDescriptor icon;

    // Made by GoogleMap.addMarker.
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
