/*
 * Places a 12 m image on a Google Map at a given position. After setRadius, it also draws a faint
 * purple circle of that radius around the image. The object owns both map items: remove takes off
 * the image and, if one exists, the circle. The label is only stored and returned; it plays no
 * part in drawing.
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

public class PulseOverlay {

    private GoogleMap map;
    private GroundOverlay dot;
    private String label;
    BitmapDescriptor model;
    private LatLng position;
    private Circle halo;

    public PulseOverlay(GoogleMap map, LatLng position, BitmapDescriptor model){
        this.map = map;
        // Sizes are in metres, so the image is 12 m square. It sits at zIndex 1, below
        // LocationMarker.
        this.dot = this.map.addGroundOverlay(new GroundOverlayOptions()
                .image(model)
                .position(position, 12.0F, 12.0F)
                .visible(true)
                .zIndex(1.0F)
        );
        this.model = model;
        this.position = position;
    }

    public String getLabel() { return label; }
    public void setLabel(String text) {this.label = text;}
    /**
     * Each call replaces the circle: an earlier one is removed before the new one is added, so
     * remove() clears the only one. The circle is centred on the overlay's position.
     */
    public void setRadius(final int radius){
        if(halo!=null)
            halo.remove();
        // Circle radius is in metres, so setRadius(100) draws a ring 100 m out from the image
        // centre.
        halo = map.addCircle(new CircleOptions()
                .center(dot.getPosition())
                .radius(radius)
                .strokeWidth(5.0F)
                .strokeColor(Color.argb(40,170,99,185))
                .fillColor(Color.argb(10,170,99,185)));
    }
    public GroundOverlay getDot() { return dot; }
    public void remove(){
        dot.remove();
        // halo stays null until setRadius is first called, so an overlay that never got a circle
        // removes only its image.
        if(halo!=null)
            halo.remove();
    }
}
