/*
 * Adapts the shared download screen to Google My Maps: init sets the start page, route source and
 * ".kml" extension, viewer or edit pages count as downloadable, and the page's map id is turned
 * into a KML export URL. The tracker fetched in onCreate is used in onResume.
 */
package orz.kassy.latlonglabviewer.ui

import android.os.Bundle
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.utils.AppUtils

/**
 * Google My Mapsの画面を開くActivity
 */
class DownloadGoogleMyMapsActivity : DownloadXmlActivityBase() {
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker
    }

    override fun onResume() {
        super.onResume()
        mTracker!!.setScreenName("DownloadGoogleMyMapsActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun getXmlDownloadUrl(currentUrl: String?): String {
        // The four characters of "mid=" are skipped, so ".../viewer?mid=abc" yields "abc", which
        // is formatted into ".../kml?mid=abc&forcekml=1".
        val midIdx = currentUrl!!.indexOf("mid=")
        val id = currentUrl.substring(midIdx + 4)
        return String.format(DOWNLOAD_URL, id)
    }

    override fun isDownloadableUrl(currentUrl: String?): Boolean {
        return currentUrl!!.contains("viewer") || currentUrl.contains("edit?")
    }

    companion object {
        private const val DOWNLOAD_URL = "https://mapsengine.google.com/map/kml?mid=%s&forcekml=1"
    }

    init {
        FIRST_URL = "https://www.google.com/maps/d/"
        ROUTE_FROM = AppUtils.ROUTE_FROM_GOOGLEMYMAP
        FILE_EXTENSION = ".kml"
    }
}
