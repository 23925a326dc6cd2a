// Stand-in for the Google Maps SDK class of the same name. Nothing in the app adds tile overlays;
// PlaceMarker and PlayerMarker only hold one and remove it.
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private TileOverlay() {
    }

    /**
     * Empty here; the SDK's remove takes the overlay off the map.
     */
    public void remove() {
    }
}
