/*
 * Immutable, serializable point pairing a latitude and longitude with a float elevation;
 * EleDownloadService builds one per fetched point, and getLatLng returns a fresh LatLng on each
 * call.
 */
package orz.kassy.latlonglabviewer;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LatLngEle implements Serializable{
    private static final long serialVersionUID = 7314693464503957641L;

    private final float mEle;
    private final double mLatitude;
    private final double mLongitude;

    public LatLngEle(double latitude, double longitude, float ele) {
        mLatitude = latitude;
        mLongitude = longitude;
        mEle = ele;
    }

    public float getEle() {
        return mEle;
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }
}
