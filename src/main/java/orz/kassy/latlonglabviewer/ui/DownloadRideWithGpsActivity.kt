/*
 * Adapts the shared download screen to RideWithGPS: init sets the route list start page, route
 * source and ".gpx" extension, any URL containing "routes/" is downloadable, and its GPX link is
 * built by appending a suffix. The tracker fetched in onCreate is used in onResume.
 */
package orz.kassy.latlonglabviewer.ui

import android.os.Bundle
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.utils.AppUtils

/**
 * RideWithGPSの画面を開くActivity
 */
class DownloadRideWithGpsActivity : DownloadXmlActivityBase() {
    private var mTracker: Tracker? = null

    init {
        // Download pages are recognized by "routes/"; this URL has no trailing slash, so the
        // starting list page itself is not offered for download.
        FIRST_URL = "https://ridewithgps.com/routes"
        ROUTE_FROM = AppUtils.ROUTE_FROM_RIDEWITHGPS
        FILE_EXTENSION = ".gpx"
    }

    /**
     * The tracker is fetched here because onResume dereferences it with !! and runs after
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker
    }

    override fun onResume() {
        super.onResume()
        mTracker!!.setScreenName("DownloadRideWithGpsActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    /**
     * For example, ".../routes/123" becomes ".../routes/123.gpx?sub_format=track".
     */
    override fun getXmlDownloadUrl(currentUrl: String?): String =
        currentUrl + ".gpx?sub_format=track"

    override fun isDownloadableUrl(currentUrl: String?): Boolean {
        return currentUrl!!.contains("routes/")
    }
}
