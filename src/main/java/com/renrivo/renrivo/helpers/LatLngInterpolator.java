/*
 * Linearly interpolates between two map positions, taking the shorter way around in longitude and
 * rounding both results to ten decimal places.
 */
package com.renrivo.renrivo.helpers;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = a.latitude + (b.latitude - a.latitude) * fraction;
            lat = Math.round( lat * 10000000000.0 ) / 10000000000.0;
            double lngDelta = b.longitude - a.longitude;

            //Shortest path to follow
            if (Math.abs(lngDelta) > 180) {
                // E.g. from 170 to -170 the delta of -340 becomes 20, so fraction 0.5 gives 180
                // instead of 0.
                lngDelta -= Math.signum(lngDelta) * 360;
            }

            double lng = a.longitude + lngDelta * fraction;
            lng = Math.round( lng * 10000000000.0 ) / 10000000000.0;

            return new LatLng(lat, lng);
        }


    }
}
