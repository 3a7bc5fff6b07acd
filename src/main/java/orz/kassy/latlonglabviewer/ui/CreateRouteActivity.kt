/*
 * Lets the user build a route from a start and destinations, each typed as text or fixed from the
 * map's camera center, then requests driving directions in the background, draws and measures the
 * returned polylines, and saves the named route with a map snapshot. Rows of the recycler adapter
 * and the text watcher write into the shared mDestinationList, and each row's list index travels
 * as a view tag back into onClick. Route creation is allowed by the billing gold status or by a
 * trial counter loaded in onResume and saved in onPause. Saving calls snapshot, then
 * onSnapshotReady writes files and the database row.
 */
package orz.kassy.latlonglabviewer.ui

import android.Manifest
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.kotlin.trivialdrive.billingrepo.localdb.GoldStatus
import com.kotlin.trivialdrive.viewmodels.BillingViewModel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import org.json.JSONException
import org.json.JSONObject

import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.LatLngEle
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase
import orz.kassy.latlonglabviewer.utils.AppUtils
import orz.kassy.latlonglabviewer.utils.PrefUtils

/**
 * Registers itself as the map, click, snapshot, location client and marker listener, so every
 * button press and async callback comes back into methods of this activity and its shared fields.
 */
class CreateRouteActivity : AppCompatActivity(),
        OnMapReadyCallback,
        View.OnClickListener,
        GoogleMap.SnapshotReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener {

    /**
     * The location client callbacks do nothing; the current location is read on demand only in the
     * fabSearchCurrent branch of onClick.
     */
    override fun onConnected(bundle: Bundle?) {}

    override fun onConnectionSuspended(i: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    private var mRecyclerView: RecyclerView? = null
    private var mMap: GoogleMap? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Index 0 is the start and the last index is the final destination; entries in between become
     * waypoints. Adapter positions match list indexes one to one, with one extra add-button row
     * after them.
     */
    private var mDestinationList: ArrayList<MyDestination>? = null
    /**
     * Used to post a delayed full refresh after a row removal animation.
     */
    private var mHandler: Handler? = null
    private var mAdapter: MyAdapter? = null
    /**
     * Panel with the OK and NG buttons for a generated route; shown after a response parses and
     * hidden again by clearRoute and clearAllState.
     */
    private var mDownloadView: View? = null
    /**
     * Filled by decodeAndDrawRoute, replaced by a new list on each parseJson, and written to the
     * .ll file in onSnapshotReady.
     */
    private var mLatLngList: ArrayList<LatLngEle>? = null
    /**
     * Taken from the Directions response and used to fit the camera once the route is drawn.
     */
    private var mLatLngBounds: LatLngBounds? = null
    /**
     * Camera-center coordinates copied at the moment a map point is fixed.
     */
    private var mTmpLat: Double = 0.0
    private var mTmpLng: Double = 0.0
    /**
     * Row index whose map button was pressed last; the fix button writes its point into this
     * entry.
     */
    private var mTargetPosition: Int = 0
    /**
     * Sum in meters of spherical distances between consecutive decoded points; reset at the start
     * of each parseJson.
     */
    private var mTotalLength: Double = 0.0
    /**
     * Holds the route name between the title dialog and the later snapshot callback.
     */
    private var mTitle: String? = null
    private var mPopup: PopupWindow? = null
    /**
     * Markers keyed by row index, so deleting a map point can remove its marker.
     */
    private var mMarkerMap: HashMap<Int, Marker>? = null
    /**
     * Remaining trial route creations: loaded in onResume, decremented after each parsed route,
     * saved in onPause. A negative value disables the fix button.
     */
    private var trialCreateCount: Int = 0
    /**
     * Kept so focus-out can detach the same watcher instance that focus-in attached.
     */
    private var mWatcher: MyTextWatcher? = null
    private lateinit var billingViewModel: BillingViewModel
    /**
     * Set from the observed gold status; stays false until the LiveData delivers a non-null value.
     */
    private var billedConsumer: Boolean = false

    private var mTracker: Tracker? = null

    /**
     * One watcher per focus. On focus-in a new MyTextWatcher bound to the row's position tag is
     * attached; on focus-out the stored one is removed. Typing therefore only updates the entry of
     * the focused row.
     */
    var mFocusListener: View.OnFocusChangeListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (hasFocus) {
                val position = v.getTag(R.string.view_tag_position) as Int
                Log.w(TAG, "edittext focus at position " + position)
                mWatcher = MyTextWatcher(position)
                (v as EditText).addTextChangedListener(mWatcher)
            } else {
                Log.w(TAG, "edittext focus out")
                (v as EditText).removeTextChangedListener(mWatcher)
            }
        }
    }

    /**
     * Builds the views and listeners and requests the map asynchronously, so mMap stays null until
     * onMapReady runs. It creates the location client without connecting it and starts observing
     * the billing status.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler()
        mMarkerMap = HashMap()

        setContentView(R.layout.activity_create_route)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        mRecyclerView = findViewById<RecyclerView>(R.id.recyclerCreateRoute)
        val linearLayoutManager = LinearLayoutManager(this)
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView!!.setHasFixedSize(true)

        // use a linear layout manager
        mRecyclerView!!.layoutManager = linearLayoutManager

        findViewById<View>(R.id.fabFixDestination).setOnClickListener(this)
        findViewById<View>(R.id.fabSearchDestination).setOnClickListener(this)
        // The map-point picking UI stays hidden until a row's map button is pressed.
        findViewById<View>(R.id.layoutDestinationScope).visibility = View.GONE
        findViewById<View>(R.id.fabCreateRoute).setOnClickListener(this)
        mDownloadView = findViewById(R.id.layoutDownloadAction)
        findViewById<View>(R.id.fabCreateRouteOk).setOnClickListener(this)
        findViewById<View>(R.id.fabCreateRouteNg).setOnClickListener(this)

        findViewById<View>(R.id.fabSearchCurrent).setOnClickListener(this)
        findViewById<View>(R.id.viewRecyclerFilm).setOnClickListener(this)

        // Connected in onResume and disconnected in onPause.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build()
        }

        // Obtain the shared Tracker instance.
        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker

        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        // The observer is tied to the activity lifecycle; a null status leaves billedConsumer
        // unchanged.
        billingViewModel.goldStatusLiveData.observe(this,
                Observer { goldStatus: GoldStatus? ->
                    if (goldStatus != null) {
                        billedConsumer = goldStatus.entitled
                    }
                }
        )
    }

    /**
     * Each resume resets the list to two empty entries, a start and one destination, and installs
     * a fresh adapter, so typed entries do not survive a pause. The trial counter is then reread,
     * and the fix button's enabled state follows billing first and the counter second.
     */
    override fun onResume() {
        super.onResume()
        mGoogleApiClient!!.connect()

        mDestinationList = ArrayList()
        mDestinationList!!.add(MyDestination(""))
        mDestinationList!!.add(MyDestination(""))

        mAdapter = MyAdapter(this)
        mRecyclerView!!.adapter = mAdapter

        mTracker!!.setScreenName("CreateRouteActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())

        showPopup()

        trialCreateCount = PrefUtils.loadPrefTrialCreate(this)
        // Example: not billed with counter -1 disables the fix button. Counter 0 leaves it
        // enabled, but fabCreateRoute still refuses because it needs a count above 0.
        if (billedConsumer) {
            findViewById<ImageButton>(R.id.fabFixDestination).isEnabled = true
        } else if (trialCreateCount < 0) {
            Toast.makeText(this, "ルート作成は有料機能になります...", Toast.LENGTH_LONG).show()
            findViewById<ImageButton>(R.id.fabFixDestination).isEnabled = false
        } else {
            Toast.makeText(this, "ルート作成は有料機能になります...", Toast.LENGTH_LONG).show()
            findViewById<ImageButton>(R.id.fabFixDestination).isEnabled = true
        }
    }

    /**
     * Shows a hint popup under the first row's map button for about two seconds. The 100 ms delay
     * gives the RecyclerView time to lay out its first child. Any exception, such as no child yet,
     * is printed and ignored.
     */
    private fun showPopup() {
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    // getChildAt(0) returns null while nothing is laid out; the resulting
                    // exception falls into the catch below.
                    val holder = mRecyclerView!!.getChildAt(0)
                    val buttonMap = holder.findViewById<View>(R.id.btnDestinationMap)

                    mPopup = PopupWindow(this@CreateRouteActivity)
                    // Not touchable, so taps pass through to the row beneath it.
                    mPopup!!.isTouchable = false
                    val popView = layoutInflater.inflate(R.layout.popup_window0, null)
                    mPopup!!.contentView = popView
                    mPopup!!.setBackgroundDrawable(null)
                    mPopup!!.showAsDropDown(buttonMap)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }, 100)

        // Dismissal is posted 2200 ms out, about 2.1 s after the show. If the show failed, the
        // catch absorbs the error.
        handler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    mPopup!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }, 2200)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_create_route, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the info menu item opens the dialog explaining which roads generated routes use. The
     * super result is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        val ret = super.onOptionsItemSelected(item)
        if (item.itemId == R.id.menuButtonInfo) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("情報")
            builder.setMessage("本機能で生成するルートは自動車用ルートが基本となっており、自転車が通れない道である可能性があります。\n必ず実際の交通規制にしたがって走行をお願いします。")
            builder.setPositiveButton("OK", null)
            builder.show()
        }
        return ret
    }

    /**
     * Saving here makes a trial decrement from a successful route creation persist across
     * launches.
     */
    override fun onPause() {
        super.onPause()
        mGoogleApiClient!!.disconnect()
        PrefUtils.savePrefTrialCreate(this, trialCreateCount)
    }

    /**
     * Starts from a fixed wide camera position at INIT_ZOOM and sends marker taps to
     * onMarkerClick.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(INIT_LATLNG, INIT_ZOOM.toFloat(), 0f, 0f)))
        Log.i(TAG, "onMapReady")

        mMap!!.setOnMarkerClickListener(this)

    }

    /**
     * Draws one step's encoded polyline as a blue 12 px line and appends its points to mLatLngList
     * with elevation 0. Each new point is measured against the point before it in the whole list,
     * so a step's first point is measured against the last point of the previous step. Example:
     * step one gives A,B and step two gives C,D, so the total becomes AB+BC+CD.
     */
    private fun decodeAndDrawRoute(encodedPolyline: String) {
        val points = PolyUtil.decode(encodedPolyline)
        val latlng = points.toTypedArray()
        mMap!!.addPolyline(PolylineOptions().add(*latlng).width(12f).color(Color.BLUE))
        val size = points.size
        for (i in 0..size - 1) {
            mLatLngList!!.add(LatLngEle(points[i].latitude, points[i].longitude, 0.0f))

            // The first point of the whole route has no predecessor and adds no length.
            if (mLatLngList!!.size > 1) {
                val src = mLatLngList!!.get(mLatLngList!!.size - 2).getLatLng()
                val dst = mLatLngList!!.get(mLatLngList!!.size - 1).getLatLng()
                val subLength = SphericalUtil.computeDistanceBetween(src, dst)
                mTotalLength += subLength
            }
        }
    }

    /**
     * Reads only the first route and its first leg. The bounds become mLatLngBounds, and each
     * step's polyline is decoded and drawn in order. Missing keys or empty arrays throw
     * JSONException, which GetDirectionRouteTask turns into an error toast. The list and total are
     * reset first, so parsing again does not accumulate.
     */
    @Throws(JSONException::class)
    private fun parseJson(routeString: String) {
        mLatLngList = ArrayList()
        mTotalLength = 0.0
        val obj = JSONObject(routeString)
        val array = obj.getJSONArray("routes")
        val route = array.getJSONObject(0)
        val bounds = route.getJSONObject("bounds")
        val northEast = bounds.getJSONObject("northeast")
        val southWest = bounds.getJSONObject("southwest")
        val latlngNorthEast = LatLng(java.lang.Double.parseDouble(northEast.getString("lat")), java.lang.Double.parseDouble(northEast.getString("lng")))
        val latlngSouthWest = LatLng(java.lang.Double.parseDouble(southWest.getString("lat")), java.lang.Double.parseDouble(southWest.getString("lng")))
        // LatLngBounds takes the southwest corner first and the northeast corner second.
        mLatLngBounds = LatLngBounds(latlngSouthWest, latlngNorthEast)

        val steps = route.getJSONArray("legs").getJSONObject(0).getJSONArray("steps")
        val stepsLength = steps.length()
        for (i in 0..stepsLength - 1) {
            val step = steps.getJSONObject(i)

            val polyline = step.getJSONObject("polyline")
            val points = polyline.getString("points")
            Log.i("", "parsed points = " + points)

            decodeAndDrawRoute(points)
        }
        // Example: mTotalLength 12345.6 m divided by 1000 and formatted with one decimal shows
        // 12.3 km.
        Toast.makeText(this, "ルート全長は" + String.format("%.1f", mTotalLength / (1000.0)) + "kmです", Toast.LENGTH_LONG).show()
    }

    /**
     * Uses the first geocoding result's geometry location. An empty results array throws
     * JSONException, which GetGeocodingTask reports with a toast.
     */
    @Throws(JSONException::class)
    private fun parseGeocodingJson(routeString: String): LatLng {
        val obj = JSONObject(routeString)
        val array = obj.getJSONArray("results")
        val results = array.getJSONObject(0)
        val geometry = results.getJSONObject("geometry")
        val location = geometry.getJSONObject("location")
        val latitude = location.getDouble("lat")
        val longitude = location.getDouble("lng")

        return LatLng(latitude, longitude)
    }

    /**
     * Single dispatcher for the activity's buttons and the adapter rows' buttons. Row buttons
     * carry their list index in the view_tag_position tag.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.fabSearchDestination -> {
                showSearchPointDialog()
            }

            // Appending also moves the add-button row down one place, because getItemViewType
            // treats index == list size as the add row.
            R.id.btnAddDestinationList -> {
                mDestinationList!!.add(MyDestination(""))
                Log.w(TAG, "insert : " + (mDestinationList!!.size - 1))
                mAdapter!!.notifyItemInserted(mDestinationList!!.size - 1)
            }

            // Deleting a map-point entry turns it back into an empty text entry and removes its
            // marker, keeping the row. Deleting a text entry removes the row itself.
            R.id.btnDestinationDelete -> {
                val position = view.getTag(R.string.view_tag_position) as Int
                Log.i(TAG, "delete : $position")
                val dest = mDestinationList!!.get(position)
                if (dest.mIsMapPoint) {
                    dest.mIsMapPoint = false // 地図上のポイント指定を取り消す
                    dest.mName = ""
                    val textView = mRecyclerView!!.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<EditText>(R.id.editDestination)
                    textView.setText("")
                    textView.isFocusable = false
                    textView.isFocusableInTouchMode = true
                    textView.isEnabled = true
                    textView.inputType = InputType.TYPE_CLASS_TEXT
                    mAdapter!!.notifyDataSetChanged()

                    val marker = mMarkerMap!![position]
                    marker?.remove()

                } else {
                    // The removal animation runs first. The full refresh 500 ms later rebinds the
                    // rows that remain, so their position tags and labels match their new indexes.
                    // Example: with three entries, deleting index 1 makes the old index 2 become
                    // index 1, relabelled as destination 1. Marker keys of later rows drop by one too.
                    mDestinationList!!.removeAt(position)
                    mMarkerMap = HashMap(mMarkerMap!!.mapKeys { if (it.key > position) it.key - 1 else it.key })
                    mAdapter!!.notifyItemRemoved(position)
                    mHandler!!.postDelayed(object : Runnable {
                        override fun run() {
                            mAdapter!!.notifyDataSetChanged()
                        }
                    }, 500)
                }

            }

            // Enters map-picking mode for the tapped row. It hides the keyboard, records the row,
            // shows the picking UI and a film over the list, hides route creation and locks the
            // row's text field.
            R.id.btnDestinationMap -> {

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                mTargetPosition = view.getTag(R.string.view_tag_position) as Int
                findViewById<View>(R.id.layoutDestinationScope).visibility = View.VISIBLE

                findViewById<View>(R.id.fabCreateRoute).visibility = View.GONE
                findViewById<View>(R.id.viewRecyclerFilm).visibility = View.VISIBLE

                val holder = mRecyclerView!!.findViewHolderForAdapterPosition(mTargetPosition) as MyAdapter.ViewHolder
                val textView = holder.mEditDestination
                Log.w(TAG, "edittext : " + textView)
                textView!!.setText("選択中")
                textView.isEnabled = false

                textView.isFocusable = false
                textView.isFocusableInTouchMode = false

            }

            // Fixes the camera center as the target row's point. setLatLng marks the entry as a
            // map point, the row shows STRING_POINT_ON_MAP with input disabled, and a marker
            // titled by the row's role is added and kept for later deletion.
            R.id.fabFixDestination -> {

                mTmpLat = mMap!!.cameraPosition.target.latitude
                mTmpLng = mMap!!.cameraPosition.target.longitude

                mDestinationList!![mTargetPosition].setLatLng(mTmpLat, mTmpLng)

                Log.w(TAG, "position : " + mTargetPosition + ", setLatLng")
                findViewById<View>(R.id.layoutDestinationScope).visibility = View.GONE

                findViewById<View>(R.id.fabCreateRoute).visibility = View.VISIBLE
                findViewById<View>(R.id.viewRecyclerFilm).visibility = View.GONE

                val holder = mRecyclerView!!.findViewHolderForAdapterPosition(mTargetPosition) as MyAdapter.ViewHolder
                val textView = holder.mEditDestination
                textView!!.setText(STRING_POINT_ON_MAP)
                textView.isFocusable = false
                textView.isFocusableInTouchMode = false
                textView.isEnabled = false
                textView.inputType = InputType.TYPE_NULL

                Log.i(TAG, "edittext punish !!!!!!!!!!!!! " + mTargetPosition)

                var title: String
                // Example: index 0 gets the start title and index 2 gets the destination title
                // with 2 appended, matching the row labels set in onBindViewHolder.
                if (mTargetPosition == 0) {
                    title = "出発地"
                } else {
                    title = "目的地" + mTargetPosition
                }

                val marker = mMap!!.addMarker(MarkerOptions().position(LatLng(mTmpLat, mTmpLng)).title(title))
                mMarkerMap!!.put(mTargetPosition, marker)
            }
            // mMap.clear removes the drawn polylines and all markers but keeps the list entries.
            R.id.fabCreateRouteNg -> clearRoute()

            // Billed users always send the request. Others need a positive trial counter, which is
            // decremented only when the response parses in onPostExecute. The toast therefore
            // shows the count before that decrement: a counter of 3 shows 3, then becomes 2 on
            // success.
            R.id.fabCreateRoute -> if (billedConsumer) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                val task = GetDirectionRouteTask()
                task.execute()
            } else {
                if (trialCreateCount > 0) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                    val task = GetDirectionRouteTask()
                    task.execute()
                    Toast.makeText(this, "ルート作成は有料機能になります...\n試用回数はあと" + trialCreateCount + "回です", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "ルート作成は有料機能になります...", Toast.LENGTH_LONG).show()
                }
            }

            // Saving starts by asking for the route name.
            R.id.fabCreateRouteOk -> showRouteTitleDialog()

            // Centers the map at zoom 15 on the last known location. Both location permissions
            // must be granted; if either is missing, nothing visible happens.
            R.id.fabSearchCurrent -> {

                if (mGoogleApiClient == null) {
                    Toast.makeText(this, "現在地を取得できません", Toast.LENGTH_LONG).show()
                }

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // getLastLocation can return null, for example when there is no recent fix;
                    // the null case gets a toast below.
                    val location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
                    if (location == null) {
                        Toast.makeText(this, "現在地を取得できません", Toast.LENGTH_LONG).show()
                        return
                    }

                    val lat = location.latitude
                    val lng = location.longitude
                    val latLng = LatLng(lat, lng)
                    val cameraPosition = CameraPosition.Builder()
                            .target(latLng)
                            .zoom(15f)
                            .bearing(0f)
                            .build()
                    mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null)
                }
            }
        }
    }

    /**
     * Resets the map, the route panel and the list to two fresh entries with a new adapter, the
     * same shape that onResume builds.
     */
    private fun clearAllState() {
        mMap!!.clear()
        mDownloadView!!.visibility = View.GONE
        findViewById<View>(R.id.fabCreateRoute).visibility = View.VISIBLE

        // 全初期化
        mDestinationList = ArrayList()
        mDestinationList!!.add(MyDestination())
        mDestinationList!!.add(MyDestination())

        mAdapter = MyAdapter(this)
        mRecyclerView!!.adapter = mAdapter

        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Discards only the drawn result, keeping the entered destinations so the route can be
     * requested again.
     */
    private fun clearRoute() {
        mMap!!.clear()
        mDownloadView!!.visibility = View.GONE
        findViewById<View>(R.id.fabCreateRoute).visibility = View.VISIBLE
    }

    /**
     * The typed text is geocoded in the background and the camera moves there on success, so the
     * user can then fix that spot as a map point.
     */
    private fun showSearchPointDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_name_input, null)

        val editText = dialogView.findViewById<EditText>(R.id.editTextDialog)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("地点検索")
        builder.setView(dialogView)
        builder.setPositiveButton("OK") { dialogInterface, i ->
            val searchName = editText.text.toString()
            val task = GetGeocodingTask(searchName)
            task.execute()
        }
        builder.setCancelable(true)
        builder.show()
    }

    private fun showRouteTitleDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_name_input, null)

        val editText = dialogView.findViewById<EditText>(R.id.editTextDialog)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("ルートの名前")
        builder.setMessage("ルートの名前を決めてください")
        builder.setView(dialogView)
        builder.setPositiveButton("OK") { dialogInterface, i ->
            val title = editText.text.toString()
            saveRouteToDatabase(title)
        }.show()
    }

    /**
     * The title is kept in a field because the bitmap arrives later through onSnapshotReady, which
     * reads mTitle.
     */
    private fun saveRouteToDatabase(title: String) {
        mTitle = title
        mMap!!.snapshot(this)
    }

    /**
     * All files share one millisecond timestamp as base name under the app files directory's
     * routes folder: the PNG snapshot and the point list in the .ll file. The row records those
     * relative paths, the title and the total length in meters. The inserted row id goes to
     * preferences and the activity finishes. On IO failure a toast says so and the activity stays
     * open with the route, so OK can be tried again.
     */
    override fun onSnapshotReady(bitmap: Bitmap) {
        val db = LocalRouteDatabase(this)
        try {
            val values = ContentValues()
            val date = System.currentTimeMillis()
            values.put("route_title", mTitle)
            // Example: a timestamp of 123 gives the path routes/123.ll, and the snapshot below
            // becomes routes/123.png.
            values.put("xml_file", "routes/" + date + LL_EXTENSION)
            values.put("date", date)
            values.put("route_from", AppUtils.ROUTE_FROM_LOCAL_CREATE)
            values.put("total_length", mTotalLength)
            values.put("lle_file", "routes/" + date + LLE_EXTENSION)
            values.put("route_url", "URLはありません")
            val bao = ByteArrayOutputStream()
            // PNG is lossless, so Bitmap.compress ignores the quality value 80.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bao)
            val fileNamePng = "routes/" + date + ".png"
            // FileOutputStream does not create parent directories, so the routes folder must
            // already exist or FileNotFoundException is thrown.
            val dataFile = File(filesDir.toString() + "/" + fileNamePng)
            val fos = FileOutputStream(dataFile)
            try {
                bao.writeTo(fos)
                fos.flush()
            } finally {
                fos.close()
            }
            values.put("bmp_file", fileNamePng)
            AppUtils.saveLatLngEleList(this, "routes/" + date + LL_EXTENSION, mLatLngList!!)

            val id = db.insert(values)
            PrefUtils.savePrefRouteRowId(this, id)

            finish()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this, "ルートを保存できませんでした...", Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "ルートを保存できませんでした...", Toast.LENGTH_LONG).show()
        } finally {
            db.close()
        }

    }

    /**
     * Binds one row per destination entry plus a trailing add-button row. Holders remember their
     * view type because onBindViewHolder fills only type 0 rows.
     */
    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private var mClickListener: View.OnClickListener? = null

        /**
         * On Enter key-down, hides the keyboard and clears focus. Focus loss triggers
         * mFocusListener, which detaches the watcher. Other keys and actions return false and pass
         * through.
         */
        var mOnKeyListener: View.OnKeyListener = object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return false
                }
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false
                }
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
                return true
            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder : RecyclerView.ViewHolder {
            var mLabelDestination: TextView? = null
            var mEditDestination: EditText? = null
            var mBtnDestinationMap: ImageButton? = null
            var mBtnDestinationDelete: View? = null
            lateinit var mRootView: View
            /**
             * Copied from onCreateViewHolder; only type 0 holders have their child views looked
             * up.
             */
            var mType: Int = 0

            // normal
            constructor(v: View) : super(v) {
                mLabelDestination = v.findViewById<TextView>(R.id.txtDestinationLabel)
                mEditDestination = v.findViewById<EditText>(R.id.editDestination)
                mBtnDestinationMap = v.findViewById<ImageButton>(R.id.btnDestinationMap)

                mBtnDestinationDelete = v.findViewById(R.id.btnDestinationDelete)

                mRootView = v
                mType = 0
            }

            // another
            constructor(v: View, type: Int) : super(v) {
                mType = type
                mRootView = v
            }


        }

        // Provide a suitable constructor (depends on the kind of dataset)
        constructor(l: View.OnClickListener) {
            // Clicks from the row buttons and the add button all go to this listener, which is the
            // activity's onClick.
            mClickListener = l
        }

        /**
         * Type 0 inflates an editable destination row and type 1 the add row, whose button goes to
         * onClick. Any other type gets an empty View with no children.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            Log.i(TAG, "onCreateViewHolder : " + parent)
            val vh: ViewHolder
            when (viewType) {
                0 -> {
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.view_create_route_list_row, parent, false)
                    vh = ViewHolder(v)
                }

                // Create a new view.
                1 -> {
                    val addView = LayoutInflater.from(parent.context).inflate(R.layout.view_create_route_list_row_add, parent, false)
                    addView.findViewById<View>(R.id.btnAddDestinationList).setOnClickListener(mClickListener)
                    vh = ViewHolder(addView, 1)
                }

                2 -> {
                    val otherView = View(this@CreateRouteActivity) // 中身は使わない
                    vh = ViewHolder(otherView, 2)
                }

                else -> {
                    val otherView = View(this@CreateRouteActivity) // 中身は使わない
                    vh = ViewHolder(otherView, 3)
                }
            }
            return vh
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            Log.i(TAG, "onBindViewHolder position : " + position + ", type : " + holder.mType)
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            if (holder.mType == 0) {
                // Index 0 is labelled as the start and index n as destination n.
                if (position == 0) {
                    holder.mLabelDestination!!.text = "出発地"
                } else {
                    holder.mLabelDestination!!.text = "目的地$position"
                }

                // 普通のエディットテキストの処理
                holder.mEditDestination!!.onFocusChangeListener = mFocusListener
                holder.mEditDestination!!.setOnKeyListener(mOnKeyListener)

                // Passing false asks for display text rather than the URL-encoded form.
                val locationString = getDestinationString(position, false)
                // Map-point rows are fully disabled. Text rows stay enabled but become focusable
                // only by touch, so focus arrives through a tap and attaches the watcher.
                if (locationString == STRING_POINT_ON_MAP) {
                    holder.mEditDestination!!.isEnabled = false
                    holder.mEditDestination!!.isFocusable = false
                    holder.mEditDestination!!.isFocusableInTouchMode = false
                } else {
                    holder.mEditDestination!!.isEnabled = true
                    holder.mEditDestination!!.isFocusable = false
                    holder.mEditDestination!!.isFocusableInTouchMode = true
                }

                holder.mEditDestination!!.setText(locationString)
                // This tag lets mFocusListener bind the new watcher to the right list index.
                holder.mEditDestination!!.setTag(R.string.view_tag_position, position)
                holder.mEditDestination!!.inputType = InputType.TYPE_CLASS_TEXT

                holder.mBtnDestinationMap!!.setTag(R.string.view_tag_position, position)
                holder.mBtnDestinationMap!!.setOnClickListener(mClickListener)

                holder.mBtnDestinationDelete!!.setTag(R.string.view_tag_position, position)
                holder.mBtnDestinationDelete!!.setOnClickListener(mClickListener)

                holder.mRootView.setTag(R.string.view_tag_position, position)
            }
        }

        /**
         * Example with three entries: positions 0 to 2 are type 0 and position 3, equal to the
         * list size, is the add row. Position 9 returns type 2 before the size check, which gives
         * an empty view.
         */
        override fun getItemViewType(position: Int): Int {
            Log.i(TAG, "getItemViewType : $position")
            if (position == 9) {
                // 別もの
                return 2
            } else if (position == mDestinationList!!.size) {
                // 追加ボタン
                return 1
            } else {
                // 普通
                return 0
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            Log.i(TAG, "getItemCount")
            // One more than the list size to hold the add-button row.
            return mDestinationList!!.size + 1
        }
    }

    // 指定位置の地点を表すStringを返す
    private fun getDestinationString(i: Int, utf: Boolean = true): String {
        // With utf true it builds the URL form: "lat,lng" for map points or the URL-encoded name
        // otherwise. With utf false it returns STRING_POINT_ON_MAP or the raw name. A null name
        // gives "" on both paths, because the NullPointerException is caught and string stays
        // empty.
        var string = ""

        Log.w(TAG, "getDestinationString : size = " + mDestinationList!!.size)
        val dest = mDestinationList!![i]

        // 地図上のポイントかどうか
        if (dest.mIsMapPoint) {

            if (utf) {
                Log.w(TAG, "getDestination : " + i + ", " + dest.mLatitude + "," + dest.mLongitude)
                // Example: a point at 1.5, 2.25 becomes "1.5,2.25", with the comma left unencoded
                // in the URL.
                string = dest.mLatitude.toString() + "," + dest.mLongitude
            } else {
                string = STRING_POINT_ON_MAP
            }

        } else {
            val name = dest.mName
            try {
                Log.w(TAG, "getDestination : " + i + ", " + name)
                if (utf) {
                    // URLEncoder turns spaces into '+' and percent-encodes non-ASCII characters.
                    string = URLEncoder.encode(name, UTF_8)
                } else {
                    string = name!!
                }

            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }

        return string
    }

    /**
     * Builds the request strings on the UI thread in onPreExecute, so doInBackground works only on
     * its own copied list.
     */
    private inner class GetDirectionRouteTask : AsyncTask<Void, Int, String>() {

        private var mDestList: ArrayList<String?>? = null

        override fun onPreExecute() {
            super.onPreExecute()

            mDestList = ArrayList()
            run { // ListからUrlに必要な配列を作成
                val size = mDestinationList!!.size
                for (i in 0..size - 1) {
                    val dest = getDestinationString(i)
                    mDestList!!.add(dest)
                }
            }
        }

        /**
         * The first entry is the origin and the last is the destination. With three or more
         * entries, a waypoints parameter adds entries prefixed with "via:" and separated by '|',
         * which the Directions service treats as pass-through points.
         */
        override fun doInBackground(vararg args: Void): String? {

            val stringList = mDestList!!

            val orgEncoded = stringList.get(0).toString()
            val dstEncoded = stringList.get(stringList.size - 1).toString()

            val urlBuilder = StringBuilder("https://maps.googleapis.com/maps/api/directions/json")
            urlBuilder.append("?origin=" + orgEncoded + "&destination=" + dstEncoded)

            if (stringList.size >= 3) {
                urlBuilder.append("&waypoints=")
                val waypointStringSize = stringList.size - 2
                for (i in 1..waypointStringSize - 1) {
                    urlBuilder.append("via:" + stringList.get(i) + "|")
                }

                urlBuilder.append("via:" + stringList.get(stringList.size - 2))
            }

            // 高速道路を使わない
            urlBuilder.append("&avoid=tolls|highways|ferries&mode=driving&key=YOUR_API_KEY")
            // The URL is cut before the key parameter, so the key is not written to the log.
            Log.i(TAG, "fire url : " + urlBuilder.toString().substringBefore("&key="))

            // A null result makes onPostExecute return without any feedback.
            return AppUtils.getStringFromUrl(urlBuilder.toString())

        }

        /**
         * On success, fits the camera to the route bounds with 40 px padding, swaps the create
         * button for the OK/NG panel and uses up one trial count, for billed users too. A parse
         * failure restores the create button and shows a toast.
         */
        override fun onPostExecute(routeJson: String?) {

            if (routeJson == null) {
                return
            }

            try {
                parseJson(routeJson)
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(mLatLngBounds, 40))
                findViewById<View>(R.id.fabCreateRoute).visibility = View.GONE
                mDownloadView!!.visibility = View.VISIBLE
                trialCreateCount--

            } catch (e: JSONException) {
                findViewById<View>(R.id.fabCreateRoute).visibility = View.VISIBLE
                Toast.makeText(this@CreateRouteActivity, "申し訳ありませんが、うまく地点を探せませんでした... 地点名を変えて再度検索してみてください...", Toast.LENGTH_LONG).show()
                e.printStackTrace()
            }

        }
    }

    /**
     * Encodes the search name, queries the geocoding service and returns the raw JSON, or null if
     * encoding fails or the fetch returns null.
     */
    private inner class GetGeocodingTask(private val mPointName: String) : AsyncTask<Void, Int, String>() {

        override fun doInBackground(vararg args: Void): String? {

            var routeString: String? = null
            var string: String
            try {
                string = URLEncoder.encode(mPointName, UTF_8)

                val urlBuilder = StringBuilder("https://maps.googleapis.com/maps/api/geocode/json")
                urlBuilder.append("?address=" + string)
                urlBuilder.append("&key=YOUR_API_KEY")
                Log.i(TAG, "fire url : " + urlBuilder.toString().substringBefore("&key="))

                routeString = AppUtils.getStringFromUrl(urlBuilder.toString())

            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            return routeString
        }

        /**
         * A null response is ignored without feedback. A parsed location moves the camera there at
         * zoom 15.
         */
        override fun onPostExecute(routeJson: String?) {

            if (routeJson != null) {
                try {
                    val latLng = parseGeocodingJson(routeJson)
                    mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(latLng).zoom(15f).bearing(0f).build()), null)
                } catch (e: JSONException) {
                    Toast.makeText(this@CreateRouteActivity, "申し訳ありませんが、うまく地点を探せませんでした... 地点名を変えて再度検索してみてください...", Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }

            }

        }
    }

    /**
     * Returning true consumes the tap, so the map's default camera move is skipped and only the
     * info window opens.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        marker.showInfoWindow()
        return true
    }

    companion object {

        private val TAG = "CreateRoute"

        /**
         * Camera target used by onMapReady together with INIT_ZOOM.
         */
        private val INIT_LATLNG = LatLng(38.258595, 137.6850225)
        private val INIT_ZOOM = 4
        private val LL_EXTENSION = ".ll"
        private val LLE_EXTENSION = ".lle"

        private val MAX_DESTINATION_NUM = 10

        private val UTF_8 = "UTF-8"
        /**
         * onBindViewHolder compares against this text by value to detect map-point rows.
         */
        private val STRING_POINT_ON_MAP = "地図上のポイント"
    }

    /**
     * Bound to one list index when created. On each edit, afterTextChanged stores the field's full
     * text as that entry's name.
     */
    private inner class MyTextWatcher(
        private val mPosition: Int) : TextWatcher {
        init {
            Log.w(TAG, "MyTextWatcher construct position : $mPosition")
        }

        override fun afterTextChanged(s: Editable) {

            Log.w(TAG, "MyTextWatcher position : " + mPosition + ", after:"
                    + s)

            // データセットに入れる・・・
            mDestinationList!!.get(mPosition).setName(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int,
                                       count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                   count: Int) {
        }

    }

    /**
     * One list entry. mIsMapPoint true means a fixed map point with coordinates; false means a free-text
     * name. setLatLng switches an entry to a map point, and the delete branch in onClick switches
     * it back by clearing mIsMapPoint.
     */
    private class MyDestination {
        var mIsMapPoint: Boolean = false
        var mLatitude: Double = 0.0
        var mLongitude: Double = 0.0
        var mName: String? = null

        constructor() {
            Log.i(TAG, "MyDestination construct")
        }

        constructor(mName: String) {
            Log.i(TAG, "MyDestination construct : " + mName)
            this.mName = mName
        }

        /**
         * It also replaces the name, but getDestinationString ignores mName while mIsMapPoint is true.
         */
        fun setLatLng(lat: Double, lng: Double) {
            mLatitude = lat
            mLongitude = lng
            mName = "地図ポイント"
            mIsMapPoint = true
        }

        /**
         * Called with the whole current text on every change, so the last edit wins.
         */
        fun setName(name: String) {
            Log.w(TAG, "MyDestination setName:" + name)
            mName = name
        }
    }
}
