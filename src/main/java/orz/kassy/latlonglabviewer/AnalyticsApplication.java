/*
 * Builds the Tracker lazily on the first call, named after the package name, and returns that same
 * instance afterwards; the synchronized getter keeps two concurrent first calls from creating two
 * trackers.
 */
package orz.kassy.latlonglabviewer;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application that hands every screen the one shared analytics Tracker.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return mTracker;
    }
}
