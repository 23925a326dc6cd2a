/*
 * Wraps one image placed on a Google Map as a ground overlay, with a level, an order and a label
 * that do not affect drawing. The constructor adds the overlay at once, and remove takes it off
 * the map. LEVEL_0 to LEVEL_6 are plain int values; setLevel accepts any int.
 */
package com.renrivo.renrivo.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

public class LocationMarker{

    private GoogleMap map;
    private GroundOverlay overlay;
    public static int LEVEL_0 = 0;
    public static int LEVEL_1 = 1;
    public static int LEVEL_2 = 2;
    public static int LEVEL_3 = 3;
    public static int LEVEL_4 = 4;
    public static int LEVEL_5 = 5;
    public static int LEVEL_6 = 6;
    private int level;
    private int order;
    private String label;
    BitmapDescriptor model;

    public LocationMarker(GoogleMap map, LatLng position, BitmapDescriptor model){
        this.map = map;
        // Width and height are given in metres, so the image stays 18 m across and scales with
        // zoom. zIndex 2 draws it above the zIndex 1 overlays of PulseOverlay, RadiusOverlay and
        // SimpleMarker.
        this.overlay = this.map.addGroundOverlay(new GroundOverlayOptions()
                .image(model)
                .position(position, 18.0F, 18.0F)
                .visible(true)
                .zIndex(2.0F)
        );
        this.model = model;
    }

    /**
     * Removes only the overlay from the map. The object keeps its fields, and getOverlay still
     * returns the removed overlay.
     */
    public void remove(){
        overlay.remove();
    }

    public void setLevel(int level){ this.level = level; }
    public void setLabel(String text) {this.label = text;}
    public String getLabel() { return label; }
    public void setOrder(int order){ this.order = order; }

    public int getLevel() { return level; }
    public int getOrder() { return order; }
    public GroundOverlay getOverlay() { return overlay; }
}
