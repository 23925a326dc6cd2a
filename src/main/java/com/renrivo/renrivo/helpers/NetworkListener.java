/*
 * Supplies coordinates from the network provider as a fallback, writing AppState latitude and
 * longitude when the fix is neither mocked nor locked and GpsListener.gpsEnabled is false. Unlike
 * GpsListener it never touches the no-GPS dialog, so rejected fixes are dropped silently.
 */
package com.renrivo.renrivo.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.renrivo.renrivo.activities.GameActivity;

public class NetworkListener implements LocationListener {
    private GameActivity activity;
    /**
     * Set by the "network" provider callbacks below, and starts false.
     */
    static boolean networkEnabled = false;

    public NetworkListener(GameActivity activity){
        this.activity  = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Network positions are used only while GPS is unavailable
        if (!AppState.isMockLocation(activity, location) && !GameConstants.locationLocked && !GpsListener.gpsEnabled) {
            // Uses the same six-decimal rounding as GpsListener, so both sources store values at
            // one precision.
            AppState.latitude = (double) Math.round(location.getLatitude() * 1000000) / 1000000;
            AppState.longitude = (double) Math.round(location.getLongitude() * 1000000) / 1000000;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals("network")) {
            networkEnabled = true;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals("network")) {
            networkEnabled = false;
        }
    }
}
