/*
 * Hosts MainFragment in checkpoint-editing mode inside a toolbar screen with an up button.
 * onCreate puts the mode in the fragment's arguments before attaching it, sets up the toolbar and
 * fetches the analytics tracker. onResume reports the screen and shows a long warning toast when
 * no route has been saved in preferences.
 */
package orz.kassy.latlonglabviewer.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import butterknife.ButterKnife
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.utils.PrefUtils

/**
 * MainFragmentを表示するだけのActivity
 */
class EditCheckPointActivity : AppCompatActivity() {
    private var mMainFragment: MainFragment? = null
    private var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_checkpoint)
        ButterKnife.bind(this)
        mMainFragment = MainFragment()
        val args = Bundle()
        // The mode goes into the arguments before the transaction is committed, so it is already
        // set when the fragment is attached.
        args.putInt("fragment_mode",
                MainFragment.MODE_EDIT_CHECKPOINT)
        mMainFragment!!.arguments = args
        val fm = supportFragmentManager
        fm.beginTransaction().replace(R.id.content_frame2, mMainFragment!!).commit()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarEditCheckpointActivity))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker
    }

    override fun onResume() {
        super.onResume()
        mTracker!!.setScreenName("EditCheckPointActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
        // A stored row id of -1 is treated as no route having been downloaded yet, so the user is
        // told to download one first.
        if (PrefUtils.loadPrefRouteRowId(this) == -1L) {
            Toast.makeText(this, "ルートが未設定です。先にルートのダウンロードをしてください。",
                    Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "CheckPointActivity"
    }
}
