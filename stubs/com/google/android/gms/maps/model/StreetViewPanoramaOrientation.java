// Stand-in for the Google Maps SDK class of the same name: a tilt and a bearing, as the street-view
// binders (maps/a/p.java, q.java) write and read them.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreetViewPanoramaOrientation implements Parcelable {
    private final float tilt;
    private final float bearing;

    private StreetViewPanoramaOrientation(float tilt, float bearing) {
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final Parcelable.Creator<StreetViewPanoramaOrientation> CREATOR =
            new Parcelable.Creator<StreetViewPanoramaOrientation>() {
                @Override
                public StreetViewPanoramaOrientation createFromParcel(Parcel in) {
                    return new StreetViewPanoramaOrientation(in.readFloat(), in.readFloat());
                }

                @Override
                public StreetViewPanoramaOrientation[] newArray(int size) {
                    return new StreetViewPanoramaOrientation[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(tilt);
        out.writeFloat(bearing);
    }
}
