/*
 * Map info window adapter returning null from both callbacks, which under the Maps API leaves the
 * default info window.
 */
package orz.kassy.latlonglabviewer.ui

import android.view.View

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class NoInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    override fun getInfoContents(marker: Marker): View? {
        return null
    }

}
