/*
 * Adapts the shared download screen to Runtastic's Japanese route list: init sets the start page,
 * route source and ".gpx" extension, pages whose URL contains "routes/" are downloadable, and the
 * GPX URL is the page URL plus ".gpx". The tracker fetched in onCreate is used in onResume.
 */
package orz.kassy.latlonglabviewer.ui

import android.os.Bundle
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.utils.AppUtils

/**
 * Runtasticの画面を開くActivity
 */
class DownloadRuntasticActivity : DownloadXmlActivityBase() {
    private var mTracker: Tracker? = null

    init {
        // This URL has no trailing slash after "routes", so the start page itself is not offered
        // for download.
        FIRST_URL = "https://www.runtastic.com/ja/routes"
        ROUTE_FROM = AppUtils.ROUTE_FROM_RUNTASTIC
        FILE_EXTENSION = ".gpx"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker
    }

    override fun onResume() {
        super.onResume()
        mTracker!!.setScreenName("DownloadRuntasticActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun getXmlDownloadUrl(currentUrl: String?): String =
        currentUrl + ".gpx"

    override fun isDownloadableUrl(currentUrl: String?): Boolean {
        return currentUrl!!.contains("routes/")
    }
}
