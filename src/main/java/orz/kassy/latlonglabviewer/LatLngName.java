/*
 * Immutable, serializable point that attaches a name to a latitude and longitude stored as two
 * doubles; getLatLng builds a new LatLng from them on each call.
 */
package orz.kassy.latlonglabviewer;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LatLngName implements Serializable {
    private static final long serialVersionUID = 9204289848525715890L;

    private final String mName;
    private final double mLatitude;
    private final double mLongitude;

    public LatLngName(double latitude, double longitude, String name) {
        mName = name;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * Copies the two coordinates out of the given LatLng, so a null latlng throws
     * NullPointerException here.
     */
    public LatLngName(LatLng latlng, String name) {
        mName = name;
        mLatitude = latlng.latitude;
        mLongitude = latlng.longitude;
    }

    public String getName() {
        return mName;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
}
