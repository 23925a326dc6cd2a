/*
 * Places a single 16 m image on a Google Map at a given position, and remove takes it off again.
 * The label is only stored and returned and does not change what is drawn.
 */
package com.renrivo.renrivo.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

public class SimpleMarker {

    private GoogleMap map;
    private GroundOverlay dot;
    private String label;
    BitmapDescriptor model;
    private LatLng position;

    public SimpleMarker(GoogleMap map, LatLng position, BitmapDescriptor model){
        this.map = map;
        // Sizes are in metres, giving a 16 m square. It sits at zIndex 1, below LocationMarker's
        // 18 m image at zIndex 2.
        this.dot = this.map.addGroundOverlay(new GroundOverlayOptions()
                .image(model)
                .position(position, 16.0F, 16.0F)
                .visible(true)
                .zIndex(1.0F)
        );
        this.model = model;
        this.position = position;
    }

    public String getLabel() { return label; }
    public void setLabel(String text) {this.label = text;}

    public GroundOverlay getDot() { return dot; }
    public void remove(){
        dot.remove();
    }
}
