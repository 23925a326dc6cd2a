/*
 * Feeds GPS fixes into the shared AppState coordinates and drives the no-GPS dialog on
 * GameActivity. A fix is stored only when it is not mocked, locationLocked is false and gpsEnabled
 * is true; otherwise the dialog is shown with a reason. gpsEnabled is static and is also read by
 * NetworkListener, which writes coordinates only while it is false.
 */
package com.renrivo.renrivo.helpers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrivo.renrivo.R;
import com.renrivo.renrivo.activities.GameActivity;

public class GpsListener implements LocationListener {
    private GameActivity activity;
    /**
     * Starts true and flips with the "gps" provider callbacks below.
     */
    public static boolean gpsEnabled = true;

    public GpsListener(GameActivity activity){
        this.activity  = activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!AppState.isMockLocation(activity, location)) {
            if (!GameConstants.locationLocked && gpsEnabled) {
                // Rounds to six decimals, and the double cast makes the division fractional, e.g.
                // 52.12345678 becomes 52123457, then 52.123457.
                AppState.latitude = (double) Math.round(location.getLatitude() * 1000000) / 1000000;
                AppState.longitude = (double) Math.round(location.getLongitude() * 1000000) / 1000000;

                // A fix of exactly 0,0 is treated as no signal rather than as a real position.
                if (AppState.latitude == 0 && AppState.longitude == 0) {
                    activity.findViewById(R.id.noGPSDialog).setVisibility(View.VISIBLE);
                    ((TextView) activity.findViewById(R.id.noGPSDialogText)).setText(activity.getString(R.string.no_signal));
                } else {
                    activity.findViewById(R.id.noGPSDialog).setVisibility(View.GONE);
                    ((TextView) activity.findViewById(R.id.noGPSDialogText)).setText(activity.getString(R.string.no_gps));
                }

            } else {
                activity.findViewById(R.id.noGPSDialog).setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.noGPSDialogText)).setText(activity.getString(R.string.no_signal));
            }
        } else {
            activity.findViewById(R.id.noGPSDialog).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.noGPSDialogText)).setText("FakeGPS");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // "gps" is the value of LocationManager.GPS_PROVIDER, and other providers are ignored.
        if (provider.equals("gps")) {
            gpsEnabled = true;
            // The dialog stays up with the no-signal text until onLocationChanged stores a
            // non-zero fix and hides it.
            activity.findViewById(R.id.noGPSDialog).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.noGPSDialogText)).setText(activity.getString(R.string.no_signal));
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals("gps")) {
            gpsEnabled = false;
            activity.findViewById(R.id.noGPSDialog).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.noGPSDialogText)).setText(activity.getString(R.string.no_gps));
        }
    }
}
