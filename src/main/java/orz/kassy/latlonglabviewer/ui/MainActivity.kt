/*
 * Sets up the main screen around a MainFragment placed in content_frame, with two navigation
 * drawers whose menu items start other activities or call into that fragment. onCreate binds the
 * views, creates the routes folder, shows a two-step first-use overlay and gets the location
 * manager, analytics tracker and billing view model. Each onResume then reapplies screen
 * brightness and keep-awake, sends a screen view, locks or unlocks the drawer for water mode,
 * checks GPS and location permission, and observes the billing LiveData. Water mode ends either
 * when both volume keys are held or when an intent arrives whose action is the package name plus
 * ".stopwatermode"; both paths stop it in the fragment and unlock the drawer. The keep-awake flag
 * set in onResume is cleared in onPause.
 */
package orz.kassy.latlonglabviewer.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import butterknife.ButterKnife
import butterknife.OnClick

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.material.navigation.NavigationView
import com.kotlin.trivialdrive.viewmodels.BillingViewModel

import java.io.File

import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.ui.part.TutorialDialog
import orz.kassy.latlonglabviewer.utils.PrefUtils

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Its lock mode follows water mode: onResume locks it closed while the water-mode preference
     * is set, and the two water-mode exits unlock it.
     */
    private lateinit var mDrawer: DrawerLayout
    private lateinit var mNavigationView: NavigationView
    private lateinit var mNavigationView2: NavigationView

    /**
     * Refers to the fragment added in onCreate; navigation items, the volume-key handler and
     * onNewIntent all call into this instance.
     */
    private lateinit var mMainFragment: MainFragment
    private lateinit var mLocationManager: LocationManager

    private lateinit var mTracker: Tracker
    /**
     * True while each volume key is down, set on ACTION_DOWN and cleared on ACTION_UP in
     * dispatchKeyEvent.
     */
    private var mVolumeDown = false
    private var mVolumeUp = false

    private lateinit var billingViewModel: BillingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Must run before any @OnClick handler below can fire, since ButterKnife wires those
        // buttons here.
        ButterKnife.bind(this)

        // make directories
        val routes = File(filesDir, "routes")
        // Creates the app-private routes folder on each start; a folder that already exists is
        // left as it is.
        routes.mkdirs()

        // setup fragment
        mMainFragment = MainFragment()
        // Replaces whatever sits in content_frame, so mMainFragment always names the fragment that
        // is actually shown.
        supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, mMainFragment)
                .commit()

        // setup drawer
        mDrawer = findViewById(R.id.drawer_layout)
        mNavigationView = findViewById(R.id.nav_view)
        mNavigationView.setNavigationItemSelectedListener(this)
        mNavigationView2 = findViewById(R.id.nav_view2)
        mNavigationView2.setNavigationItemSelectedListener(this)

        // setup tutorial
        if (PrefUtils.loadPrefFirstUser(this)) {
            findViewById<View>(R.id.ftuView1).visibility = View.VISIBLE
            findViewById<View>(R.id.ftuView1).setOnClickListener(this)
        } else if (PrefUtils.loadPrefFirstUser2(this)) {
            findViewById<View>(R.id.ftuView2).visibility = View.VISIBLE
            findViewById<View>(R.id.ftuView2).setOnClickListener(this)
        }
        // init location manager
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The application object must be an AnalyticsApplication, or this cast throws
        // ClassCastException.
        mTracker = (application as AnalyticsApplication).defaultTracker

        // Scoped to this activity, so the same view model is returned after a configuration
        // change.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
    }

    override fun onResume() {
        super.onResume()

        // screen brightness
        if (PrefUtils.loadPrefBacklight(this)) {
            Log.i(TAG, "screen backlight max  !!!!!!")
            val params = window.attributes
            params.screenBrightness = PrefUtils.loadPrefBrightness(this)
            window.attributes = params
        } else {
            val lp = window.attributes
            try {
                // For example, a system setting of 51 gives a window brightness of 0.2.
                val cur = android.provider.Settings.System.getInt(
                        this.contentResolver,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS)
                Log.i(TAG, "screen backlight normal : $cur")
                // The system setting is read on a 0 to 255 scale and screenBrightness expects 0
                // to 1, so it is scaled down. On a missing setting, lp is written back unchanged.
                lp.screenBrightness = cur.toFloat() / 255f
            } catch (e: android.provider.Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            window.attributes = lp
        }
        // Keeps the display awake only while the activity is in the foreground; onPause clears it.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // TAG doubles as the analytics screen name, so a screen view is sent on every resume.
        mTracker.setScreenName(TAG)
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

        if (PrefUtils.loadPrefWaterMode(this)) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }

        // Runs on every resume, so the GPS dialog reappears each time the user returns while GPS
        // is still off.
        chkGpsService()

        // check location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()) {
            Log.i(TAG, "not granted yet")
            // ask permissions
            requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    RC_HANDLE_PERMISSION)
        } else {
            Log.i(TAG, "already granted")
        }

        // Observers are bound to this activity's lifecycle; a null gold status is logged and then
        // skipped.
        billingViewModel.goldStatusLiveData.observe(this, Observer { goldStatus ->
            if (goldStatus != null) {
                Log.w(TAG, "Gold Observe " + goldStatus.entitled)
            } else {
                Log.w(TAG, "Gold Observe null")
            }

            goldStatus?.let { showGoldStatus(it.entitled) }
        })

        billingViewModel.gasTankLiveData.observe(this, Observer { gasTank ->
            if (gasTank != null) {
                Log.w(TAG, "Gas Observe " + gasTank.level)
            } else {
                Log.w(TAG, "Gas Observe null")
            }
        })

        billingViewModel.subsSkuDetailsListLiveData.observe(this, Observer { subsSkuDetailsList ->
            if (subsSkuDetailsList != null) {
                Log.w(TAG, "subs Observe $subsSkuDetailsList")
            } else {
                Log.w(TAG, "subs Observe null")
            }
        })
    }

    /**
     * Only logs the entitlement for now; nothing on screen changes.
     */
    private fun showGoldStatus(entitled: Boolean) {
        Log.w(TAG, "Gold status " + entitled)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Back first closes the drawer at the start edge; only when it is closed does the activity
     * handle Back as usual.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each item either starts an activity or acts on mMainFragment; the start-edge drawer is then
     * closed and true is returned so the item counts as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        when (item.itemId) {

            R.id.nav_create_reverse -> mMainFragment.createReverseRoute()

            R.id.nav_down_googlemymap -> startActivity(Intent(this, DownloadGoogleMyMapsActivity::class.java))

            R.id.nav_down_ridewithgps -> startActivity(Intent(this, DownloadRideWithGpsActivity::class.java))

            R.id.nav_down_runtastic -> startActivity(Intent(this, DownloadRuntasticActivity::class.java))

            // Shows the tutorial dialog until the never-show preference is set, after which the
            // editor opens directly.
            R.id.nav_edit_checkpoint -> if (PrefUtils.loadPrefCheckPointTutorialNever(this)) {
                val i = Intent(this, EditCheckPointActivity::class.java)
                startActivity(i)
            } else {
                val df = TutorialDialog.newInstance()
                df.show(supportFragmentManager, TAG)
            }

            R.id.nav_create_route -> startActivity(Intent(this, CreateRouteActivity::class.java))

            R.id.nav_gps_logger -> startActivity(Intent(this, GpsLoggerActivity::class.java))

            R.id.nav_local_route -> startActivity(Intent(this, LocalRouteListActivity::class.java))

            R.id.nav_official_route -> startActivity(Intent(this, OfficialRouteListActivity::class.java))

            R.id.nav_view_elevation -> {

                // Flips the stored elevation-graph preference and tells the fragment the new
                // state, so the two stay in step.
                if (PrefUtils.loadPrefEleGraph(this)) {
                    PrefUtils.savePrefEleGraph(this, false)

                    mMainFragment.switchEleGraph(false)
                } else {
                    PrefUtils.savePrefEleGraph(this, true)

                    mMainFragment.switchEleGraph(true)
                }

                // This item sits in the second drawer, which the start-edge close further down
                // does not cover, so it is closed here.
                mDrawer.closeDrawer(mNavigationView2)
            }

            R.id.nav_plugin -> startActivity(Intent(this, PluginManageActivity::class.java))

            R.id.nav_purchase -> startActivity(Intent(this, PurchaseActivity::class.java))

            R.id.nav_setting -> startActivity(Intent(this, SettingsActivity::class.java))
        }

        // close drawer
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Both left burger buttons open the same drawer, as do both right ones below.
     */
    @OnClick(R.id.btnHalfBurger)
    fun onBurgerClick() {
        mDrawer.openDrawer(mNavigationView)
    }

    @OnClick(R.id.btnHalfBurger0)
    fun onBurgerClick0() {
        mDrawer.openDrawer(mNavigationView)
    }

    @OnClick(R.id.btnHalfBurgerRight)
    fun onBurgerRightClick() {
        mDrawer.openDrawer(mNavigationView2)
    }

    @OnClick(R.id.btnHalfBurgerRight0)
    fun onBurgerRightClick0() {
        mDrawer.openDrawer(mNavigationView2)
    }

    /**
     * Tapping step one clears its flag and shows step two; tapping step two clears the second
     * flag, so neither step returns on a later start.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ftuView1 -> {
                findViewById<View>(R.id.ftuView1).visibility = View.GONE
                PrefUtils.savePrefFirstUser(this, false)

                findViewById<View>(R.id.ftuView2).visibility = View.VISIBLE
                findViewById<View>(R.id.ftuView2).setOnClickListener(this)
            }

            R.id.ftuView2 -> {
                findViewById<View>(R.id.ftuView2).visibility = View.GONE
                PrefUtils.savePrefFirstUser2(this, false)
            }
        }
    }

    /**
     * The key is passed on to super first and its result returned unchanged; the volume flags are
     * only observed. Example: holding volume up and then pressing volume down makes both flags
     * true and ends water mode; releasing either key clears its flag. Below KitKat keys just pass
     * through.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // only run on KitKat or above
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val b = super.dispatchKeyEvent(event)

            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    mVolumeUp = true
                } else if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    mVolumeDown = true
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    mVolumeUp = false
                } else if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    mVolumeDown = false
                }
            }

            if (mVolumeDown && mVolumeUp) {
                // both volume keys held: leave water mode
                mMainFragment.stopWaterMode()
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            b
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.i(TAG, "onNewIntent : " + intent.action)

            // For a package named a.b the action must be exactly "a.b.stopwatermode"; this has the
            // same effect as holding both volume keys.
            if (packageName + ".stopwatermode" == intent.action) {
                mMainFragment.stopWaterMode()
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        }
    }

    // check GPS connection
    private fun chkGpsService() {

        // check GPS enabling
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val gpsSettingStr = "GPSが有効になっていません。"
            val gpsSettingStr_yes = "設定"
            val gpsSettingStr_no = "キャンセル"

            val gpsDialog = AlertDialog.Builder(this@MainActivity)
            gpsDialog.setMessage(gpsSettingStr)

            // Back and outside taps do not dismiss the dialog, so the user must choose one of its
            // two buttons.
            gpsDialog.setCancelable(false)

            // Opens the system location settings; on return onResume checks GPS again.
            gpsDialog.setPositiveButton(gpsSettingStr_yes) { dialog, which ->
                val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            gpsDialog.setNegativeButton(gpsSettingStr_no) { dialog, which -> dialog.cancel() }

            val dialog = gpsDialog.create()
            dialog.show()
        }
    }

    // check location permissions
    private fun checkPermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
        else checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.i(TAG, "onRequestPermissionsResult")

        // Any denied entry shows a long toast and finishes the activity; when all entries are
        // granted nothing happens.
        for (i in grantResults) {
            if (i == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "許可いただけない場合、本アプリは使用できません。", Toast.LENGTH_LONG).show()
                this.finish()
            }
        }
    }

    companion object {
        /**
         * Also used as the fragment tag for the tutorial dialog.
         */
        private const val TAG = "MainActivity"

        private const val RC_HANDLE_PERMISSION = 1 // permission request code
    }

}
