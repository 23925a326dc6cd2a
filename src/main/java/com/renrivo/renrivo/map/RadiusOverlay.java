/*
 * Places a 12 m image on a Google Map and draws reddish circles of a given radius around it. halo
 * holds only the most recent circle, so getHalo and hide work on that one. getHalo returns null
 * until setRadius has been called once. hide hides and removes the image and the latest circle.
 */
package com.renrivo.renrivo.map;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

public class RadiusOverlay {

    private GoogleMap map;
    private GroundOverlay dot;
    private String label;
    BitmapDescriptor model;
    private LatLng position;
    private Circle halo;

    public RadiusOverlay(GoogleMap map,LatLng position, BitmapDescriptor model){
        this.map = map;
        // Sizes are in metres, and zIndex 1 puts the image below LocationMarker's zIndex 2.
        this.dot = this.map.addGroundOverlay(new GroundOverlayOptions()
                .image(model)
                .position(position, 12.0F, 12.0F)
                .visible(true)
                .zIndex(1.0F)
        );
        this.model = model;
        this.position = position;
    }
    public Circle getHalo() { return halo; }
    public void setLabel(String text) {this.label = text;}
    /**
     * Unlike PulseOverlay, repeated calls leave older circles on the map. In argb the first value is
     * alpha out of 255. The stroke is 40 (about 16% opaque) and the fill is 10 (about 4%).
     */
    public void setRadius(final int radius){

        // The circle is centred on the image's position as the map reports it. The radius is in
        // metres.
        halo = map.addCircle(new CircleOptions()
                .center(dot.getPosition())
                .radius(radius)
                .strokeWidth(5.0F)
                .strokeColor(Color.argb(40,221,79,67))
                .fillColor(Color.argb(10,221,79,67)));
    }
    public String getLabel() { return label; }
    public GroundOverlay getDot() { return dot; }
    public void hide(){
        // Each item is hidden and then removed from the map. After this call, the map items in dot
        // and halo can no longer be shown.
        dot.setVisible(false);
        dot.remove();
        // halo is null when setRadius was never called, so only the image is removed in that case.
        if(halo!=null) {
            halo.setVisible(false);
            halo.remove();
        }
    }
}
