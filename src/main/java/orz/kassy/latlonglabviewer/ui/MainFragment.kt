/*
 * Shows one stored cycling route on a Google map with an elevation graph, and tracks the rider's
 * position against it. Route metadata comes from the local route database, and the route file is
 * parsed by source type. A background service is started when elevation data is missing, and its
 * callback redraws the route. Lifecycle order matters: onCreateView requests the map, onMapReady
 * draws the route, onResume connects location services and redraws when the map exists, and
 * onPause undoes the resume work. Location fixes then update the marker, graph, remaining
 * distance, the optional log file and the rider broadcast. Checkpoints live in a Realm file and
 * are edited through dialogs in checkpoint-edit mode.
 */
package orz.kassy.latlonglabviewer.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crash.FirebaseCrash
import com.google.maps.android.SphericalUtil
import com.kotlin.trivialdrive.billingrepo.localdb.GoldStatus
import com.kotlin.trivialdrive.viewmodels.BillingViewModel

import io.realm.Realm
import io.realm.RealmConfiguration

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.OptionalDataException
import java.io.StreamCorruptedException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import orz.kassy.latlonglabviewer.EleDownloadService
import orz.kassy.latlonglabviewer.IEleServiceAidlInterface
import orz.kassy.latlonglabviewer.IEleServiceCallbackInterface
import orz.kassy.latlonglabviewer.LatLngEle
import orz.kassy.latlonglabviewer.LatLngName
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase
import orz.kassy.latlonglabviewer.model.CheckPoint
import orz.kassy.latlonglabviewer.ui.part.GraphView
import orz.kassy.latlonglabviewer.utils.AppUtils
import orz.kassy.latlonglabviewer.utils.ImageCache
import orz.kassy.latlonglabviewer.utils.PrefUtils
import orz.kassy.latlonglabviewer.xml.XmlParser

/**
 * One class serves two modes, chosen by the FRAGMENT_MODE argument: normal riding mode and
 * checkpoint-edit mode. Each mode inflates a different layout, so views that exist only in the
 * normal layout stay null in edit mode. Every path that touches those views first checks
 * mEditCheckPointMode. The fragment registers itself as the listener for location, Google API
 * connection, clicks, map readiness, graph selection, marker clicks and info-window closing, and
 * onClick dispatches by view id.
 */
class MainFragment : Fragment(), LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener,
        OnMapReadyCallback,
        GraphView.PointSelectListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowCloseListener {

    /**
     * Child map fragment, looked up in onCreateView. Its view size feeds the tilt offset
     * calculation in moveMapToPoint.
     */
    private var mMapFragment: SupportMapFragment? = null
    private var mToolbar: View? = null
    private var mTxtGpsLogging: View? = null
    private var mMap: GoogleMap? = null
    /**
     * Built anew and connected in every onResume, and disconnected in onPause. Location requests
     * and last-location reads depend on it being connected.
     */
    lateinit var mGoogleApiClient: GoogleApiClient

    /**
     * Holds one of the three MAP_MODE constants. The current-point button cycles it NEUTRAL →
     * CURCHASE → CURTILT (only when the rotate preference is on) → NEUTRAL.
     */
    private var mMapMode = MAP_MODE_NEUTRAL
    /**
     * Index into the graph view's point list that is nearest to the last handled location.
     * moveMapToPoint uses this index and the next one for the heading, and the remaining-distance
     * lookups start from it.
     */
    private var mNearestPoint = 0
    /**
     * Route index where the outward and homeward legs split, set in drawRouteLineOnMap. While it
     * is still MAX_VALUE, the homeward switch in updateDisplays cannot trigger.
     */
    private var mTurningPoint = Integer.MAX_VALUE
    /**
     * When true, onLocationChanged leaves display updates to moveToCurrentPoint, which also moves
     * the camera.
     */
    private var mTraceCurrent: Boolean = false

    /**
     * Set once in onCreateView from the fragment arguments. It selects the layout and turns off
     * riding-only features such as distance text, water mode, logging and group broadcasts.
     */
    private var mEditCheckPointMode = false
    /**
     * Number of upcoming location broadcasts that carry "help" instead of "cycling". Setting it to
     * 3 tags the next three fixes with "help", after which broadcasts return to "cycling".
     */
    private var mHelpCount = 0
    /**
     * Row id of the route drawn last. startMapDrawing compares it with the stored preference to
     * decide whether the camera jumps to the route start.
     */
    private var mRouteId = 0L

    /**
     * Elevation range of the loaded route, recomputed in drawRouteAndEleGraph and passed to the
     * graph view for scaling.
     */
    var mMinEle = java.lang.Float.MAX_VALUE
    var mMaxEle: Float = 0f
    /**
     * True while a camera animation started here is running. Both animation callbacks clear it,
     * and onLocationChanged skips re-centering while it is set, so animations do not pile up.
     */
    private var mNowMapAnimating: Boolean = false
    /**
     * Remaining free convenience-store searches. It is loaded from preferences in onCreateView,
     * decremented after each successful search and saved in onPause.
     */
    private var trialConveniCount: Int = 0

    /**
     * Plain route positions. They are filled by parsing and then cleared after an elevation draw,
     * because the graph view keeps the drawn data.
     */
    private var mLatLngList: ArrayList<LatLng>? = null
    private var mLatLngEleList: ArrayList<LatLngEle>? = null
    /**
     * Supply spots read from mSpotFile in drawSpot. Deleting or converting a spot removes it here
     * and rewrites the file from this list.
     */
    private var mSpotList: ArrayList<LatLngName>? = null

    /**
     * Source type of the route; parseRouteXmlAndDraw branches on it. It and the file names below
     * are filled by loadRouteInfoFromDb.
     */
    private var mRouteFrom: Int = 0
    private var mRouteLleFile: String? = null
    private var mRouteXmlFile: String? = null

    /**
     * Highlight line for the last graph range selection. It is removed before a new one is added.
     */
    private var mSelectLine: Polyline? = null
    private var mTxtRouteTitle: TextView? = null
    private var mRouteTitle: String? = null
    private var mBitmapFile: String? = null
    private var mSpotFile: String? = null
    private var mTxtBlankGraph: TextView? = null
    /**
     * Marker added by the last putCheckPointPin call; it receives the saved CheckPoint as its tag.
     */
    private var tmpCheckPointMarker: Marker? = null
    /**
     * Marker last clicked in edit mode. The delete button acts on it, using its tag to tell a
     * checkpoint from a spot.
     */
    private var mSelectingMarker: Marker? = null
    /**
     * Markers for the Realm checkpoints of the current route, rebuilt in startMapDrawing.
     * onMarkerClick checks membership here to decide whether a clicked marker is a checkpoint.
     */
    private var mCheckPointList: ArrayList<Marker>? = null
    private var mCycleComputerLayout: View? = null
    private var mSingleDistanceLayout: View? = null

    /**
     * Counts location fixes between log writes; only every third fix is written to the logger
     * file.
     */
    private var mLoggerCount = 0
    /**
     * Open append writer for the GPS log. It exists only between onResume and onPause, and only
     * while a logger id is stored.
     */
    private var mFilewriter: FileWriter? = null

    private var mRlGraphView: View? = null
    private var mBtnCurChaser: ImageButton? = null
    private var mBtnConveni: ImageButton? = null
    private var mPrgConveni: ProgressBar? = null
    /**
     * Proxy to the elevation download service, set when the bind completes; used to register and
     * unregister mCallback.
     */
    private var mService: IEleServiceAidlInterface? = null

    private var mHelpButton: Button? = null
    private var mTxtRestDis: TextView? = null
    private var mTxtRestDisSingle: TextView? = null
    private var mLocationMarker: Marker? = null
    /**
     * Tracks whether unbindService is needed in onStop.
     */
    var mServiceBound: Boolean = false
    private var mGraphView: GraphView? = null
    /**
     * Maps a rider uid to its map marker, so repeated broadcasts move one marker instead of adding
     * new ones. It is recreated in each onResume.
     */
    private var mMarkerHashMap: HashMap<String, Marker>? = null

    /**
     * Entitlement flag fed by the billing LiveData. When true, convenience search ignores the
     * trial count.
     */
    private var billedConsumer = false
    private lateinit var billingViewModel: BillingViewModel

    /**
     * Receives the download result from the elevation service once it has written the lle file. On
     * success the fragment reloads that file and redraws both the route and the graph with
     * elevation.
     */
    private val mCallback = object : IEleServiceCallbackInterface.Stub() {
        @Throws(RemoteException::class)
        override fun onFinishDownload(result: Int) {
            // Any value other than 1 counts as a failure: the user gets a toast and nothing is
            // redrawn.
            if (result != 1) {
                Toast.makeText(context, "申し訳ありません、高度取得でエラーが発生しました...", Toast.LENGTH_LONG).show()
                return
            }

            Log.i(TAG, "on Finish =================================================")

            try {
                Log.i(TAG, "lleFileName = " + mRouteLleFile)
                // Reads the same lle path that startEleGetService passed to the service.
                mLatLngEleList = AppUtils.openLleFile(activity, mRouteLleFile)

                drawRouteAndEleGraph()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Bind callbacks for the elevation service; the bind itself is made in startEleGetService.
     */
    private val mServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(TAG, "onServiceConnected")
            mService = IEleServiceAidlInterface.Stub.asInterface(service)
            mServiceBound = true
            try {
                // Without this registration the fragment would never hear onFinishDownload. onStop
                // unregisters it.
                mService!!.registerCallback(mCallback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.i(TAG, "onServiceDisconnected")
            // Only the flag is cleared; the stale proxy stays in mService, and onStop still calls
            // unregisterCallback on it.
            mServiceBound = false
        }
    }

    // 自動的に呼ばれる
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Builds the view for the chosen mode, caches the views the rest of the class uses, starts
        // the async map load and hooks up the billing state.
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreateView")

        // View model scoped to this fragment. Its gold status decides whether convenience search
        // is free.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)

        val v: View
        val bundle = arguments
        // Missing arguments, or any mode other than MODE_EDIT_CHECKPOINT, fall through to the
        // normal riding layout.
        if (bundle != null && bundle.getInt(FRAGMENT_MODE) == MODE_EDIT_CHECKPOINT) {
            // チェックポイント編集モード
            Log.w(TAG, "edit mode !!!!!!!!!!!!!!")
            mEditCheckPointMode = true

            v = inflater.inflate(R.layout.fragment_main_edit, container, false)

            // 削除ボタンは初期状態では非表示
            val deleteBtn = v.findViewById<FloatingActionButton>(R.id.fabCheckPointDelete)
            // Shown only after a tagged marker is clicked in onMarkerClick, and hidden again in
            // onInfoWindowClose.
            deleteBtn?.visibility = View.GONE
        } else {
            // ノーマルモード
            mEditCheckPointMode = false
            v = inflater.inflate(R.layout.fragment_main, container, false)

            // These distance views exist only in the normal layout; in edit mode they stay null,
            // which is why updateDisplays skips them there.
            mTxtRestDis = v.findViewById(R.id.txtRestDistance)
            mTxtRestDisSingle = v.findViewById(R.id.txtRestDistanceSingle)
        }

        mBtnCurChaser = v.findViewById(R.id.fabCurPointChaser)
        // Both floating buttons route to onClick, which dispatches on the view id.
        mBtnCurChaser!!.setOnClickListener(this)

        mBtnConveni = v.findViewById(R.id.fabSearchConvenience)
        mBtnConveni!!.setOnClickListener(this)

        mPrgConveni = v.findViewById(R.id.prgSearchConvenience)
        mTxtRouteTitle = v.findViewById(R.id.txtRouteTitle)

        mGraphView = v.findViewById(R.id.graphView)
        mGraphView!!.setPointSelectListener(this)
        mRlGraphView = v.findViewById(R.id.rlGraphView)
        mToolbar = v.findViewById(R.id.toolbar)
        mTxtBlankGraph = v.findViewById(R.id.txtBlankGraph)
        mTxtGpsLogging = v.findViewById(R.id.txtGpsLoggingInfo)

        // getMapAsync leads to onMapReady later, possibly after onResume has already run. This is
        // why onResume redraws only when mMap is set.
        mMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mMapFragment!!.getMapAsync(this)

        mCycleComputerLayout = v.findViewById(R.id.cycleComputerLayout)
        mSingleDistanceLayout = v.findViewById(R.id.distanceLayoutSingle)

        // Only the edit layout has the add-checkpoint button.
        if (mEditCheckPointMode) {
            v.findViewById<View>(R.id.fabCheckPoint1).setOnClickListener(this)
        }

        if (!mEditCheckPointMode) {
            mHelpButton = v.findViewById(R.id.btnHelp)
            mHelpButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Makes the next three location broadcasts carry "help"; onClickHelpButton
                    // does the same for callers outside the view.
                    mHelpCount = 3
                }
            })
        }

        // Read here and written back in onPause, so searches used during this session persist.
        trialConveniCount = PrefUtils.loadPrefTrialConveni(context)

        // Observed with the fragment as lifecycle owner. A null status leaves billedConsumer at
        // its previous value.
        billingViewModel.goldStatusLiveData.observe(this, Observer<GoldStatus> { goldStatus ->
            if (goldStatus != null) {
                billedConsumer = goldStatus.entitled
            }
        })

        return v
    }

    /**
     * GoogleMapの準備が出来たときに呼ばれる
     * @param googleMap
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // Stores the map, sets map options, and makes the first call to startMapDrawing. Until
        // this runs, mMap is null and most map helpers return early or are skipped.
        Log.w(TAG, "onMapReady")

        mMap = googleMap
        mMap!!.isIndoorEnabled = false

        mMap!!.setOnMarkerClickListener(this)

        val settings = mMap!!.uiSettings
        settings.isMyLocationButtonEnabled = false

        if (mEditCheckPointMode) {
            mMap!!.setOnInfoWindowCloseListener(this)
        }

        // Places the camera on the fixed initial point at zoom 4 with no animation.
        // startMapDrawing may then animate to the route start.
        moveMapToPoint(INIT_LATLNG, false, INIT_ZOOM)
        Log.w(TAG, "onMapReady startMapDrawing")
        // In edit mode, info-window close events are needed to hide the delete button again.
        startMapDrawing()

    }

    /** 現在のルートIDに応じて、ルート情報の読み込みと描画を行う */
    private fun startMapDrawing() {

        //最新のルートIDを読み込み

        val newRouteId = PrefUtils.loadPrefRouteRowId(activity)
        // Redrawing the same route, for example on every onResume, keeps the user's camera. A
        // different route id resets tracking and asks drawRouteLineOnMap to fly to the start
        // point. For example, with mRouteId 0 and a stored id of 5, the ids differ, so the flag
        // becomes true and mRouteId becomes 5.
        if (mRouteId == newRouteId) {
            mMoveToStartPointFlag = false // 同じルートの描画のため移動しない
        } else {
            mRouteId = newRouteId
            setMapModeNeutral()
            mMoveToStartPointFlag = true
        }

        //選択されたルートの情報をDBから読み込む
        loadRouteInfoFromDb(mRouteId)

        // Clearing removes every marker and line, including the current-location marker. The
        // reference is nulled so the next location fix adds a fresh marker.
        mMap!!.clear()
        Log.w(TAG, "location marker null 2")
        mLocationMarker = null

        mGraphView!!.clear()
        // Stays visible unless drawRouteAndEleGraph receives elevation data and hides it.
        mTxtBlankGraph!!.visibility = View.VISIBLE // ルートが選択されるまでの空欄表示

        // Edit mode always shows the graph; normal mode follows the elevation-graph preference.
        if (mEditCheckPointMode) {
            // チェックポイント設定モードはグラフ有効で固定
            mRlGraphView!!.visibility = View.VISIBLE
        } else {
            // 通常モードはSharedPreferencesによる
            if (PrefUtils.loadPrefEleGraph(activity)) {
                mRlGraphView!!.visibility = View.VISIBLE
            } else {
                mRlGraphView!!.visibility = View.GONE
            }
        }

        Log.i(TAG, "route title = $mRouteTitle")
        mTxtRouteTitle!!.text = mRouteTitle

        // Draws the route line, start and goal pins and spots before the checkpoint pins below are
        // added.
        parseRouteXmlAndDraw(mRouteFrom, mRouteXmlFile)

        //チェックポイント情報の描画
        mLocationMarker = null
        // Rebuilt for each draw, because the map was just cleared.
        mCheckPointList = ArrayList()

        //Realmの初期化
        Realm.init(context!!.applicationContext)
        // The same configuration (file name, plus delete-on-migration) is used by every Realm
        // access in this class, so all of them open the same checkpoint file.
        val realm = Realm.getInstance(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name(CHECKPOINT_DB_FILE_NAME).build())
        // The transaction wraps a read-only query; it is committed after the markers are placed.
        realm.beginTransaction()

        // チェックポイントの取得
        val checkPoints = realm
                .where(CheckPoint::class.java).equalTo("mRouteId",
                        PrefUtils.loadPrefRouteRowId(context)).findAll()

        // PINを設置
        val size = checkPoints.size
        // Each checkpoint of the current route gets a red pin.
        for (i in 0 until size) {
            val checkPoint = checkPoints[i]!!
            val lat = checkPoint.latitude
            val lng = checkPoint.longitude
            val title = checkPoint.title
            val marker = mMap!!.addMarker(
                    MarkerOptions().position(LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title(title))
            // The CheckPoint tag lets onMarkerClick compute the remaining distance and lets the
            // edit dialog and delete button find the Realm object.
            marker.tag = checkPoint
            mCheckPointList!!.add(marker)
        }
        // Ends the read-only transaction opened above.
        realm.commitTransaction()

    }

    /** 標高グラフの表示ON/OFF　*/
    fun switchEleGraph(show: Boolean) {
        // Public toggle for the elevation graph area; it only changes visibility and leaves the
        // graph data in place.
        if (show) {
            mRlGraphView!!.visibility = View.VISIBLE // 表示
        } else {
            mRlGraphView!!.visibility = View.GONE
        }
    }

    /**
     * ルートのファイル(XML or LLE)を取得して地図上に描画する
     * @param routeFrom
     * @param xmlOrLlFile
     */
    private fun parseRouteXmlAndDraw(routeFrom: Int, xmlOrLlFile: String?) {

        // Loads route geometry according to mRouteFrom and draws it. Any exception escaping the
        // inner handlers is treated as an unusable route: its database row is deleted, the stored
        // route id is set to -1, and the map is cleared. A route source that matches no branch
        // draws nothing.
        try {
            when (routeFrom) {

                // A cached lle file holds positions with elevation. If reading it throws
                // IOException, the KML is parsed for positions only, the bare line is drawn, and
                // the service is started to fetch elevations. The service callback later redraws
                // with the graph.
                AppUtils.ROUTE_FROM_GOOGLEMYMAP -> {
                    try {
                        mLatLngEleList = AppUtils.openLleFile(activity, mRouteLleFile)
                        drawRouteAndEleGraph()
                    } catch (e: ClassNotFoundException) {
                        e.printStackTrace()
                    } catch (e: OptionalDataException) {
                        e.printStackTrace()
                    } catch (e: StreamCorruptedException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        // Reached when the lle file cannot be read. The other deserialization
                        // errors above are only printed, and nothing is drawn in those cases.
                        Log.i(TAG, "no lle file")
                        run {
                            mLatLngList = ArrayList()
                            mLatLngEleList = ArrayList()

                            XmlParser.parseKmlFile(context, xmlOrLlFile, mLatLngList)
                            drawRouteAndEleGraph()

                            startEleGetService()
                        }
                    }
                }

                // GPX files carry elevation, so one parse fills both lists and draws the line
                // together with the graph.
                AppUtils.ROUTE_FROM_LATLONGLAB, AppUtils.ROUTE_FROM_LOCAL_REVERSE, AppUtils.ROUTE_FROM_RIDEWITHGPS -> {
                    run {
                        mLatLngList = ArrayList()
                        mLatLngEleList = ArrayList()

                        XmlParser.parseGpxFile(context, xmlOrLlFile, mLatLngList, mLatLngEleList)
                        drawRouteAndEleGraph()
                    }
                }

                // Same handling as the GPX sources above.
                AppUtils.ROUTE_FROM_RUNTASTIC -> {
                    run {
                        mLatLngList = ArrayList()
                        mLatLngEleList = ArrayList()

                        XmlParser.parseGpxFile(context, xmlOrLlFile, mLatLngList, mLatLngEleList)
                        drawRouteAndEleGraph()
                    }
                }

                // Routes created in the app first try their lle file. Without one, positions come
                // from the ll file named in mRouteXmlFile, and elevation is fetched afterwards.
                AppUtils.ROUTE_FROM_LOCAL_CREATE -> {
                    run {
                        try {
                            Log.i(TAG, "lle file name:" + mRouteLleFile)

                            mLatLngEleList = AppUtils.openLleFile(activity, mRouteLleFile)

                            drawRouteAndEleGraph()
                        } catch (e: ClassNotFoundException) {
                            e.printStackTrace()
                        } catch (e: OptionalDataException) {
                            e.printStackTrace()
                        } catch (e: StreamCorruptedException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            // Fallback path: draw positions now, and let the service callback add
                            // elevation later.
                            Log.i(TAG, "no lle file")
                            run {
                                mLatLngList = ArrayList()
                                AppUtils.openLlFile(activity, mRouteXmlFile, mLatLngList!!)

                                drawRouteAndEleGraph()
                                startEleGetService()
                            }
                        }

                    }
                }
            }
        } catch (e: Exception) {
            // Removing the row and resetting the stored id means the next draw does not retry the
            // same route.
            LocalRouteDatabase(activity).delete(PrefUtils.loadPrefRouteRowId(activity))
            PrefUtils.savePrefRouteRowId(activity, -1)

            mMap!!.clear()

            mTxtRouteTitle!!.text = ""

            Toast.makeText(activity, "申し訳ありませんが、ルートが長すぎて表示できないです...", Toast.LENGTH_LONG).show()
        }

    }

    /** ルートのみで高度情報がない場合に、高度情報をダウンロードするサービスを開始する  */
    private fun startEleGetService() {
        // Starts EleDownloadService for the current route row and binds to it, so mCallback can be
        // registered for the result. The service receives the route id, the positions file and the
        // lle output path.
        Toast.makeText(activity, "高度情報を取得しています...", Toast.LENGTH_LONG).show()

        val rowId = PrefUtils.loadPrefRouteRowId(activity)

        val intent = Intent(activity, EleDownloadService::class.java)
        // These extra keys are the ones EleDownloadService reads; renaming them here breaks that
        // handoff.
        intent.putExtra("intent_ex_id", rowId)
        intent.putExtra("intent_ex_latlnglist", mRouteXmlFile)
        intent.putExtra("intent_ex_lle_file", mRouteLleFile)

        // The service is both started and bound, so it can outlive the binding; the bind is what
        // allows callback registration.
        activity!!.startService(intent)
        val bound = activity!!.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        // A failed bind leaves the service started but gives the fragment no callback, so the user
        // is told the fetch failed.
        if (!bound) {
            Toast.makeText(activity, "申し訳ありません、高度情報の取得に失敗しました...", Toast.LENGTH_LONG).show()
            Log.e(TAG, "b bind service " + bound)
        } else {
            Log.i(TAG, "b bind service " + bound)
        }

    }

    /**
     * 地図描画などの準備を行う
     */
    override fun onResume() {
        // Reconnects location services and redraws the route when the map is ready. It then
        // applies water mode, opens the GPS log writer, sets the distance layout and registers the
        // rider-info receiver. onPause undoes the client connection, the writer and the receiver.
        super.onResume()

        // Create an instance of GoogleAPIClient.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()

        // Connection is asynchronous; onConnected requests the periodic updates once it succeeds.
        mGoogleApiClient.connect()

        // On the first resume the map is usually not ready yet; onMapReady then does this drawing.
        if (mMap != null) {
            Log.w(TAG, "onResume startMapDrawing")
            startMapDrawing()
        }

        // Water mode needs the immersive flags available from KitKat on, and applies only to the
        // riding layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !mEditCheckPointMode) {

            val decorView = activity!!.window.decorView
            val viewWaterProof = activity!!.findViewById<View>(R.id.viewWaterProof)

            if (PrefUtils.loadPrefWaterMode(activity)) {
                // Hides the status and navigation bars in sticky immersive mode, and shows an
                // overlay whose empty click listener absorbs taps meant for the map.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                decorView.fitsSystemWindows = true
                viewWaterProof.visibility = View.VISIBLE
                // 雨の日モード中は地図へのタッチをこのビューで遮る
                viewWaterProof.setOnClickListener { }
                // The notification offers a way out of water mode while the screen blocks touches.
                showWaterModeNotification()
            } else {
                decorView.systemUiVisibility = 0
                decorView.fitsSystemWindows = false
                viewWaterProof.visibility = View.GONE
            }
        }

        if (!mEditCheckPointMode) {

            // A positive logger id means a logging session is active; its file is opened for
            // appending so fixes add to earlier entries.
            val loggerId = PrefUtils.loadPrefGpsLoggerId(context)

            if (loggerId > 0) {
                mTxtGpsLogging!!.visibility = View.VISIBLE

                val filename = GpsLoggerActivity.getLoggerFilePath(context, loggerId)
                val f = File(filename)
                try {
                    // Append mode, so each resume continues the same file. On failure the writer
                    // stays null and onLocationChanged skips logging.
                    mFilewriter = FileWriter(f, true)
                } catch (e: IOException) {
                    e.printStackTrace()
                    mFilewriter = null
                }

            } else {
                mTxtGpsLogging!!.visibility = View.GONE
            }
        }

        // 残り距離は単独表示のレイアウトを使用する
        if (!mEditCheckPointMode) {
            // In normal mode the single remaining-distance layout is shown and the cycle-computer
            // layout is hidden.
            mSingleDistanceLayout!!.visibility = View.VISIBLE
            mCycleComputerLayout!!.visibility = View.GONE
        }


        Log.w(TAG, "AppUtils.loadPrefAndridersGroupInstalled : " + PrefUtils.loadPrefAndridersGroupInstalled(context))
        // The receiver is registered with a permission, so only senders holding it are delivered.
        // onPause unregisters it.
        if (PrefUtils.loadPrefAndridersGroupInstalled(context) && !mEditCheckPointMode) {
            mGroupReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // ライダー情報の表示
                    val name = intent.getStringExtra("name")
                    val photoUrl = intent.getStringExtra("photo_url")
                    val uid = intent.getStringExtra("uid")
                    val lat = intent.getDoubleExtra("lat", 0.0)
                    val lng = intent.getDoubleExtra("lng", 0.0)
                    val cadence = intent.getFloatExtra("cadence", 0f)
                    val heartrate = intent.getFloatExtra("heartrate", 0f)
                    val speed = intent.getFloatExtra("speed", 0f)
                    val date = intent.getLongExtra("date", 0)
                    val message = intent.getStringExtra("message")

                    Log.i(TAG, "Receive riderinfo : $name, lat:$lat, message:$message")

                    // If uid, name, photo URL or message is missing, onReceive returns without a
                    // marker. Missing coordinates default to 0.0.
                    setMemberMarker(uid ?: return, name ?: return, photoUrl ?: return, lat, lng, message ?: return)
                }
            }

            Log.w(TAG, "RegisterReceiver GroupInfo")
            // The broadcast action and the permission string must match what the sending app uses.
            context!!.registerReceiver(mGroupReceiver, IntentFilter("orz.kassy.andridersgroup.SEND_RIDER_INFO"), "orz.kassy.latlonglabviewer.permission.RIDER_INFO", null)
        }
        // Starts with an empty member map; the markers it tracked were removed by the map clear in
        // startMapDrawing when the map was ready.
        mMarkerHashMap = HashMap()
        ImageCache.initialize()

        // 仲間未設定時のヘルプボタンの非表示
        if (mEditCheckPointMode || PrefUtils.loadPrefGroupMode(context)) {

        } else {
            // Outside group mode the help button is hidden in normal mode. In edit mode the button
            // does not exist.
            mHelpButton!!.visibility = View.GONE
        }

    }

    private var mGroupReceiver: BroadcastReceiver? = null

    /**
     * Creates or updates one rider's marker. New riders get an icon that cycles through three
     * drawables by arrival order, so the third rider (map size 2) gets member_point3 and the
     * fourth wraps back to member_point1. Later updates move the marker, and a message starting
     * with "help" retitles it, centres the map on it and opens its info window.
     */
    private fun setMemberMarker(uid: String, name: String, photoUrl: String, lat: Double, lng: Double, message: String) {
        // 初回の場合，マーカー追加
        val marker: Marker
        if (mMarkerHashMap!![uid] == null) {
            var resId = R.drawable.member_point3

            val size = mMarkerHashMap!!.size
            // size % 3 chooses the icon; the default assigned above is overwritten in every case.
            when (size % 3) {
                0 -> resId = R.drawable.member_point1
                1 -> resId = R.drawable.member_point2
                2 -> resId = R.drawable.member_point3
            }

            marker = mMap!!.addMarker(MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(resId))
                    .position(LatLng(lat, lng))
                    .anchor(0.5f, 0.5f)
                    .title(name + "さんの位置")
                    .snippet(photoUrl)
                    .infoWindowAnchor(0.5f, 0f))
            // The snippet holds the photo URL, which the group info window uses as its ImageCache
            // key.
            mMarkerHashMap!![uid] = marker
            // Requests the photo early so it is likely cached before the info window asks for it.
            ImageCache.getImage(photoUrl)
        } else {
            marker = mMarkerHashMap!![uid]!!
            marker.position = LatLng(lat, lng)
            // Any message starting with "help" counts, such as "help" itself.
            if (message.startsWith("help")) {
                marker.title = name + "\nさんがHelpを出しています"
                setMarkerInfoTypeGroup()

                // Help だよの表示
                moveMapToPoint(LatLng(lat, lng), true, -1)
                marker.showInfoWindow()

            } else {
                marker.title = name + "さんの位置"
            }
        }

    }

    /**
     * Set when entering tilt mode. The next moveMapToPoint uses the plain offset once and clears
     * it, so the first camera move into tilt is not tilt-corrected.
     */
    private var mTiltMorphing: Boolean = false
    /**
     * Decided in startMapDrawing; drawRouteLineOnMap flies to the route start only when it is
     * true.
     */
    private var mMoveToStartPointFlag: Boolean = false
    /**
     * Makes the first tilt-mode animation zoom to 16; later animations keep the current zoom.
     */
    private var mTiltFirstFlag: Boolean = false

    /**
     * Reverses the water-mode setup from onResume, stores the preference as off so the next resume
     * does not turn it back on, and removes the ongoing notification.
     */
    fun stopWaterMode() {
        val v = activity!!.window.decorView
        val viewWaterProof = activity!!.findViewById<View>(R.id.viewWaterProof)

        v.systemUiVisibility = 0
        v.fitsSystemWindows = false
        viewWaterProof.visibility = View.GONE

        PrefUtils.savePrefWaterMode(activity, false)
        deleteWaterModeNotification()
        Toast.makeText(activity, "雨の日モードを解除します", Toast.LENGTH_LONG).show()
    }

    // ルート情報をDBから取得
    private fun loadRouteInfoFromDb(routeId: Long) {
        // Reads one route row into the route fields. An empty result is reported and turned into
        // an IOException. Every failure lands in the catch, which resets the source to none, the
        // file names to empty strings and the title to the app name. The database is closed in all
        // cases.
        val db = LocalRouteDatabase(activity)

        try {

            val c = db.query(routeId)

            when {
                // A matching row id normally yields exactly one row; only the first row is read.
                c.count > 0 -> {
                    c.moveToFirst()

                    mRouteFrom = c.getInt(c.getColumnIndex("route_from"))

                    mRouteXmlFile = c.getString(c.getColumnIndex("xml_file"))
                    mRouteLleFile = c.getString(c.getColumnIndex("lle_file"))

                    mRouteTitle = c.getString(c.getColumnIndex("route_title"))
                    mSpotFile = c.getString(c.getColumnIndex("spot_file"))
                    mBitmapFile = c.getString(c.getColumnIndex("bmp_file"))
                }
                else -> {
                    Toast.makeText(context, "すいません、何かがおかしいです。もう一度試してください...", Toast.LENGTH_LONG).show()
                    // Reports the unexpected empty cursor to crash reporting before jumping to the
                    // fallback values.
                    FirebaseCrash.report(Exception("Illegal cursor error " + c.count + "," + c.moveToFirst()))
                    throw IOException()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()

            // Fallback state for a missing or unreadable row.
            mRouteFrom = AppUtils.ROUTE_FROM_NONE

            mRouteXmlFile = ""
            mRouteLleFile = ""

            mRouteTitle = getString(R.string.string_app_name)

        } finally {
            // Closed in finally, so the database is released on both the success and the error
            // path.
            db.close()
        }
    }

    /**
     * Stops listening to the elevation service and releases the binding. The callback is
     * unregistered first, while the binder is still usable.
     */
    override fun onStop() {
        super.onStop()

        // Only RemoteException is caught here; other errors propagate.
        try {
            if (mService != null) {
                mService!!.unregisterCallback(mCallback)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        if (mServiceBound) {
            activity!!.unbindService(mServiceConnection)
            mServiceBound = false
        }
    }

    /**
     * Draws whatever route data is loaded. With elevation data it scales and fills the graph,
     * derives positions from it, clears the map and draws the line, then drops both lists because
     * the graph view now holds the points. With positions only it draws just the line and the
     * graph stays blank. With neither it asks the user to download a route first.
     */
    private fun drawRouteAndEleGraph() {
        if (mLatLngEleList != null && mLatLngEleList!!.size > 0) {
            // 最大・最小標高値確定
            mMinEle = java.lang.Float.MAX_VALUE
            // Starting the maximum at the most negative float means routes lying entirely below
            // zero elevation still get a correct maximum. For elevations 10, 35 and 20, the
            // minimum becomes 10 and the maximum 35.
            mMaxEle = -java.lang.Float.MAX_VALUE

            val size = mLatLngEleList!!.size

            for (i in 0 until size) {
                val e = mLatLngEleList!![i].ele
                if (mMinEle > e) {
                    mMinEle = e
                }
                if (mMaxEle < e) {
                    mMaxEle = e
                }
            }

            // From here on the graph view is the source for nearest-point, heading and
            // remaining-distance lookups.
            mGraphView!!.setLatLngEleList(mLatLngEleList!!, mMinEle, mMaxEle)
            mTxtBlankGraph!!.visibility = View.GONE


            // drawRouteLineOnMap reads positions from mLatLngList, so they are derived from the
            // elevation list first.
            mLatLngList = AppUtils.getLatLngList(mLatLngEleList)
            // Removes any positions-only line drawn before elevation arrived, so the route is not
            // drawn twice. This clear also removes all other markers.
            mMap!!.clear()
            Log.w(TAG, "location marker null 1")
            mLocationMarker = null
            drawRouteLineOnMap()

            // Both lists are dropped after drawing; the graph view keeps the data it was given.
            mLatLngList = null
            mLatLngEleList = null

        } else if (mLatLngList != null && mLatLngList!!.size > 0) {
            // Positions without elevation: only the line is drawn, and the blank-graph text stays
            // visible.
            drawRouteLineOnMap()
        } else {
            Toast.makeText(activity, "まずルートのダウンロードをしてください", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Draws the route as two polylines split at the turning point, optionally flies to the start,
     * and adds start, goal and spot markers. Pin size depends on the graph view's width in pixels:
     * below 1400 the smaller width is used.
     */
    private fun drawRouteLineOnMap() {
        // 画面が小さい場合はピンを小さくする
        if (mGraphView != null && mGraphView!!.width < 1400) {
            sPinWidth = PIN_WIDTH_MINI
        } else {
            sPinWidth = PIN_WIDTH
        }

        // 折り返し地点で往路と復路に分けて描画する
        mTurningPoint = AppUtils.getTurningPoint(mLatLngList)
        val routePoints = mLatLngList!!.toTypedArray()

        // The outward part runs from index 0 through the turning point inclusive, and the homeward
        // part starts at the turning point, so the two lines share one vertex. With 10 points and
        // a turning point of 6, outward is indices 0–6 and homeward is 6–9.
        val outwardLatLng = routePoints.copyOfRange(0, mTurningPoint + 1)
        // copyOfRange's end index is exclusive, so this reaches the last point.
        val homewardLatLng = routePoints.copyOfRange(mTurningPoint, mLatLngList!!.size)

        val colordark = ContextCompat.getColor(context!!, R.color.line_color_dark)
        val colorlight = ContextCompat.getColor(context!!, R.color.line_color_light)

        // Outward is thick and dark, homeward thin and light, so the two legs can be told apart
        // where they overlap.
        mMap!!.addPolyline(PolylineOptions().add(*outwardLatLng).width(18f).color(colordark))
        if (homewardLatLng.size > 0) {
            mMap!!.addPolyline(PolylineOptions().add(*homewardLatLng).width(10f).color(colorlight))
        }

        // Only for a newly selected route, at zoom 15 facing north.
        if (mMoveToStartPointFlag) {
            val position = CameraPosition.Builder()
                    .target(mLatLngList!![0])
                    .zoom(15f)
                    .bearing(0f)
                    .build()

            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), null)
        }

        val startPin = BitmapFactory.decodeResource(resources, R.drawable.startpin)
        // Scales to the chosen pin width and keeps the aspect ratio through getScaledBitmapHeight.
        val smallStartPin = Bitmap.createScaledBitmap(startPin, sPinWidth, getScaledBitmapHeight(startPin, sPinWidth), false)

        val goalPin = BitmapFactory.decodeResource(resources, R.drawable.goalpin)
        val smallGoalPin = Bitmap.createScaledBitmap(goalPin, sPinWidth, getScaledBitmapHeight(goalPin, sPinWidth), false)

        mMap!!.addMarker(MarkerOptions().position(mLatLngList!![0]).title("スタート地点").icon(BitmapDescriptorFactory.fromBitmap(smallStartPin)))
        mMap!!.addMarker(MarkerOptions().position(mLatLngList!![mLatLngList!!.size - 1]).title("ゴール地点").icon(BitmapDescriptorFactory.fromBitmap(smallGoalPin)))

        //補給地点の描画
        drawSpot()
    }

    /**
     * Height that keeps the bitmap's aspect ratio at the given width. A 128×192 bitmap scaled to
     * width 64 gives 192 / 128 × 64 = 96.
     */
    private fun getScaledBitmapHeight(bmp: Bitmap, width: Int): Int {
        return (bmp.height.toFloat() / bmp.width.toFloat() * width).toInt()
    }

    /**
     * Loads the spot file and adds one pin per spot. A name containing "AS" or the other marker
     * word in the code gets the aid pin; any other name gets the information pin. A missing or
     * unreadable file is logged and leaves the route without spots.
     */
    private fun drawSpot() {

        try {
            Log.i(TAG, "spot file : $mSpotFile")
            mSpotList = AppUtils.openSpotFile(activity, mSpotFile)

            Log.w(TAG, "spot list size : " + mSpotList!!.size)
            val size = mSpotList!!.size

            for (i in 0 until size) {
                val spot = mSpotList!![i]
                val title = spot.name
                // The two tests differ only in the substring searched for; title and spot.name are
                // the same value.
                val marker = if (title.contains("AS") || spot.name.contains("エイド")) {
                    mMap!!.addMarker(MarkerOptions().position(spot.latLng).title(spot.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_aid)))
                } else {
                    mMap!!.addMarker(MarkerOptions().position(spot.latLng).title(spot.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_information)))
                }
                // The LatLngName tag is the same object held in mSpotList. This is what lets the
                // delete button and the edit dialog remove it from the list.
                marker.tag = spot
            }
        } catch (e: ClassNotFoundException) {

        } catch (e: IOException) {
            // Covers a missing spot file as well as read errors; the route stays drawn without
            // spots.
            Log.w(TAG, "spot file other exception")
        }


    }

    // 地図の中心を保ったまま北を上にし、傾きを戻す
    private fun resetMapTilt() {

        // Keeps the current centre and animates to north-up, zoom 15 and no tilt, marking the
        // animation in progress until it finishes or is cancelled.
        val cameraPosition = mMap!!.cameraPosition
        val position = CameraPosition.Builder()
                .bearing(0f)
                .zoom(15f)
                .tilt(0f)
                .target(cameraPosition.target)
                .build()

        // Cleared by either callback below, so location-driven re-centering resumes even after an
        // interrupted animation.
        mNowMapAnimating = true
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), object : GoogleMap.CancelableCallback {
            override fun onFinish() {
                mNowMapAnimating = false
            }

            override fun onCancel() {
                mNowMapAnimating = false
            }
        })
    }

    /**
     * Undoes the work of onResume: stops location updates, closes the log writer and unregisters
     * the rider receiver. It also saves the trial search count.
     */
    override fun onPause() {
        super.onPause()

        // Persists searches used since onCreateView.
        PrefUtils.savePrefTrialConveni(context, trialConveniCount)

        // Disconnecting also stops the location updates requested in onConnected.
        mGoogleApiClient.disconnect()

        if (mFilewriter != null) {
            try {
                mFilewriter!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            mFilewriter = null
        }

        // The null check keeps a second pause from unregistering twice, and also covers resumes
        // where no receiver was registered.
        if (mGroupReceiver != null) {
            context!!.unregisterReceiver(mGroupReceiver)
            mGroupReceiver = null
        }
    }

    /**
     * Requests periodic fixes from the fused provider using REQUEST. If either location permission
     * is missing, nothing is requested and no fixes arrive.
     */
    override fun onConnected(bundle: Bundle?) {
        val permission1 = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val permission2 = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_COARSE_LOCATION)

        // Both the fine and the coarse permission must be granted.
        if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this)
        }
    }

    /**
     * Handles one location fix: places or moves the position marker, then either updates the
     * displays in place or, while tracking, re-centres the map. Every third fix is appended to the
     * log file, and the position is broadcast in riding mode.
     */
    override fun onLocationChanged(location: Location) {
        Log.d(TAG, "onLocationChanged")

        val curLatLng = LatLng(location.latitude, location.longitude)

        // The marker is null after each map clear, so the first fix after a redraw adds it again.
        // addCurrentPointMarker leaves it null if the map is not ready yet.
        if (mLocationMarker == null) {
            Log.w(TAG, "location marker add")
            addCurrentPointMarker(curLatLng)
        } else {
            mLocationMarker!!.position = curLatLng
        }

        // Without tracking, the graph point and the distance update but the camera does not move.
        if (!mTraceCurrent) {
            updateDisplays(location, curLatLng, false)
        }

        // While tracking, a fix that arrives during an animation is skipped entirely for display;
        // the next fix catches up.
        if (mTraceCurrent && !mNowMapAnimating) {
            moveToCurrentPoint()
        }

        // With the fix counter, a line is written on fix 3, fix 6 and so on: the counter goes 1,
        // 2, 3, writes, then resets to 0.
        if (mFilewriter != null) {
            mLoggerCount++
            val mod = 3
            if (mLoggerCount == mod) {
                mLoggerCount = 0
                try {
                    // trimIndent drops the blank first and last lines and the indentation, leaving
                    // one "millis,lat,lng" line ending in a newline.
                    mFilewriter!!.write("""
                              ${System.currentTimeMillis()},${location.latitude},${location.longitude}

                              """.trimIndent()
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        // Send current point to the "AndridersGroup" app (if installed)
        if (PrefUtils.loadPrefAndridersGroupInstalled(context) && !mEditCheckPointMode) {
            // Broadcasts the position so the group app can share it. A receiver must listen for
            // this exact action and these extra keys.
            Log.d(TAG, "sendbroadcast")
            val broadcast = Intent()
            broadcast.action = "orz.kassy.latlonglabviewer.location"
            broadcast.putExtra("latitude", location.latitude)
            broadcast.putExtra("longitude", location.longitude)

            // After the help button, the next three broadcasts say "help" and later ones say
            // "cycling".
            if (mHelpCount > 0) {
                mHelpCount--
                broadcast.putExtra("message", "help")
            } else {
                broadcast.putExtra("message", "cycling")
            }
            context!!.sendBroadcast(broadcast)
        }
    }

    /**
     * Finds the route point nearest to the location, marks it on the graph, and switches to the
     * homeward search once that point reaches the turning index. It optionally moves the camera,
     * and in riding mode writes the remaining distance in both distance views.
     */
    private fun updateDisplays(location: Location, curLatLng: LatLng, isTracableFlag: Boolean) {
        // The stored outward/homeward flag and the turning index are passed on so the graph view
        // can limit which part of the route is searched.
        mNearestPoint = mGraphView!!.getNearestPoint(location, PrefUtils.loadPrefOutwardHomeward(activity), mTurningPoint)

        if (mNearestPoint >= 0) {
            mGraphView!!.drawCurrentPoint(mNearestPoint)
        }

        // Saved as true once the rider reaches or passes the turning point, so later searches
        // receive the homeward flag.
        if (mNearestPoint >= mTurningPoint) {
            PrefUtils.savePrefOutwardHomeward(activity, true)
        }

        // Only moveToCurrentPoint passes true; plain updates leave the camera alone.
        if (isTracableFlag) {
            moveMapToPoint(curLatLng, true, -1)
        }

        if (!mEditCheckPointMode) {

            val dis = mGraphView!!.getRestDistance(mNearestPoint)

            // Values of 10 or more are shown without decimals, smaller ones with one decimal:
            // 12.34 shows "12" and 9.87 shows "9.9".
            if (dis >= 10) {
                mTxtRestDis!!.text = String.format("%.0f", dis)
                mTxtRestDisSingle!!.text = String.format("%.0f", dis)
            } else {
                mTxtRestDis!!.text = String.format("%.1f", dis)
                mTxtRestDisSingle!!.text = String.format("%.1f", dis)
            }
        }
    }

    /**
     * Adds the rotated current-position marker. The rotation value and the anchors are fixed.
     */
    private fun addCurrentPointMarker(curLatLng: LatLng) {
        // Returns early before the map is ready; the marker stays null, so the next fix tries
        // again.
        if (mMap == null) return

        mLocationMarker = mMap!!.addMarker(MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_point))
                .position(curLatLng)
                .anchor(0.5f, 0.5f)
                .title("現在地です")
                .infoWindowAnchor(1f, 0.5f)
                .rotation(245f))
    }

    /**
     * Re-reads the provider's last known location instead of the fix that triggered the call, then
     * updates the displays and moves the camera there. It needs both permissions and tells the
     * user when no location is known.
     */
    private fun moveToCurrentPoint() {

        val permission1 = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val permission2 = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_COARSE_LOCATION)

        if (permission1 == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
            val location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)

            // Null when the provider has no fix yet, for example right after connecting.
            if (location == null) {
                Toast.makeText(activity, "現在地を取得できません", Toast.LENGTH_LONG).show()
                return
            }

            // Passing true makes updateDisplays call moveMapToPoint.
            updateDisplays(location, LatLng(location.latitude, location.longitude), true)
        }
    }

    /**
     * Moves or animates the camera to a point, corrected for overlays. The heading comes from the
     * route direction at mNearestPoint. When the graph is shown in riding mode, the target is
     * shifted by half the graph plus toolbar height, so the point lands in the visible part of the
     * map. Tilt mode uses a tilt-aware offset. Animated calls ignore zoom; only the non-animated
     * path uses it, with bearing and tilt 0.
     */
    private fun moveMapToPoint(point: LatLng, animate: Boolean, zoom: Int) {
        var point = point
        if (mMap == null) {
            return
        }

        // Both lookups go to the graph view. If either returns null, such as at the last point,
        // the bearing stays 0 (north).
        val curPoint = mGraphView!!.getLatLng(mNearestPoint)
        val nextPoint = mGraphView!!.getLatLng(mNearestPoint + 1)
        var bearing = 0f

        // computeHeading gives degrees clockwise from north from the current route point to the
        // next.
        if (curPoint != null && nextPoint != null) {
            bearing = SphericalUtil.computeHeading(curPoint, nextPoint).toFloat() // 進行方向
        }
        // The overlay shift applies only when the graph is visible and in riding mode.
        if (PrefUtils.loadPrefEleGraph(activity) && !mEditCheckPointMode) {

            // Half of this pixel height is passed as the offset, which centres the point in the
            // map area left visible by the overlays.
            val shiftH = mGraphView!!.height + mToolbar!!.height

            // The tilt offset is skipped while mTiltMorphing is set, that is, on the first move
            // after entering tilt mode.
            if (mMapMode == MAP_MODE_CURTILT && !mTiltMorphing) {
                point = AppUtils.getTiltOffsetLatLng(mMap, mMapFragment!!.view!!.width, mMapFragment!!.view!!.height, point, shiftH / 2)
            } else {
                point = AppUtils.getOffsetLatLng(mMap, point, shiftH / 2)

                mTiltMorphing = false
            }

        } else {
            // Without the graph, only tilt mode needs an offset correction.
            if (mMapMode == MAP_MODE_CURTILT && !mTiltMorphing) {
                point = AppUtils.getTiltOffsetLatLng(mMap, mMapFragment!!.view!!.width, mMapFragment!!.view!!.height, point)
            } else {
                mTiltMorphing = false
            }
        }

        // Animated moves come from tracking and help alerts; the non-animated move is used for the
        // initial camera in onMapReady.
        if (animate) {

            if (mMapMode == MAP_MODE_CURTILT) {
                val oldPos = mMap!!.cameraPosition
                val position: CameraPosition

                // The first tilt move zooms to 16; later moves keep the user's zoom.
                if (mTiltFirstFlag) {
                    position = CameraPosition.Builder()
                            .bearing(bearing) // 進行方向
                            .zoom(16f).target(point).build()
                    mTiltFirstFlag = false
                } else {
                    position = CameraPosition.Builder()
                            .bearing(bearing) // 進行方向
                            .zoom(oldPos.zoom).target(point).build()
                }

                mNowMapAnimating = true
                mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), object : GoogleMap.CancelableCallback {

                    override fun onFinish() {
                        mNowMapAnimating = false
                    }

                    override fun onCancel() {
                        mNowMapAnimating = false
                    }
                })
            } else {
                // Outside tilt mode the camera only pans, keeping its zoom and bearing.
                mNowMapAnimating = true

                mMap!!.animateCamera(CameraUpdateFactory.newLatLng(point), object : GoogleMap.CancelableCallback {

                    override fun onFinish() {
                        mNowMapAnimating = false
                    }

                    override fun onCancel() {
                        mNowMapAnimating = false
                    }
                })
            }
        } else {
            // Bearing and tilt are reset to 0 and the given zoom is applied; onMapReady passes
            // INIT_ZOOM here.
            val update = CameraUpdateFactory.newCameraPosition(CameraPosition(point, zoom.toFloat(), 0f, 0f))

            mMap!!.moveCamera(update)
        }
    }

    /**
     * Suspension is ignored; updates resume only when onResume connects a new client.
     */
    override fun onConnectionSuspended(i: Int) {

    }

    /**
     * Failures are ignored, so no location updates arrive and nothing is shown to the user.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    /**
     * Dispatches the floating buttons by id: add checkpoint, cycle the tracking mode, convenience
     * search, and delete the selected marker.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.fabCheckPoint1 -> {
                showInputCheckPointDialog(null)
            }
            // In edit mode the button only jumps once to the current position and never enters a
            // tracking mode.
            R.id.fabCurPointChaser -> if (mEditCheckPointMode) {
                moveToCurrentPoint()
            } else if (mMapMode == MAP_MODE_NEUTRAL) {
                mMapMode = MAP_MODE_CURCHASE
                mTraceCurrent = true
                mBtnCurChaser!!.setBackgroundResource(R.drawable.btn_location_fixed)

                moveToCurrentPoint()

                Toast.makeText(activity, R.string.start_tracking, Toast.LENGTH_LONG).show()
            } else if (mMapMode == MAP_MODE_CURCHASE) {
                // With the rotate preference on, a second press enters tilt mode and sets both
                // flags used by moveMapToPoint; with it off, a second press stops tracking.
                if (PrefUtils.loadPrefRotateMap2(activity)) {
                    mMapMode = MAP_MODE_CURTILT
                    mTiltFirstFlag = true
                    mTiltMorphing = true
                    mTraceCurrent = true

                    mBtnCurChaser!!.setBackgroundResource(R.drawable.btn_location_direction)

                    moveToCurrentPoint()
                } else {
                    setMapModeNeutral()
                }
            } else if (mMapMode == MAP_MODE_CURTILT) {
                setMapModeNeutral()
            }

            // Needs the map. Entitled users search freely, trial users search and see the count
            // left before this search is deducted, and anyone else only sees the paid-feature
            // message.
            R.id.fabSearchConvenience -> {
                if (mMap == null) {
                    return
                }

                // The trial count is decremented in onPostExecute, and only on success.
                if (billedConsumer) {
                    SearchConvenienceTask(context).execute()
                } else if (trialConveniCount > 0) {
                    SearchConvenienceTask(context).execute()
                    Toast.makeText(context, "コンビニ検索は有料機能になります...\n試用回数はあと" + trialConveniCount + "回です", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(context, "コンビニ検索は有料機能になります...", Toast.LENGTH_LONG).show()
                }

            }
            // Deletes whichever marker onMarkerClick stored. Checkpoints are removed from Realm,
            // spots are removed from the spot list and the file is rewritten; in both cases the
            // marker leaves the map.
            R.id.fabCheckPointDelete -> {

                val obj = mSelectingMarker!!.tag

                // The button is shown only for markers with a tag, and the tag decides which store
                // is changed.
                if (obj is CheckPoint) {
                    deleteCheckPointFromRealmDB(obj)
                    mSelectingMarker!!.remove()
                } else if (obj is LatLngName) {
                    // The tag is the same LatLngName object drawSpot put into the list.
                    mSpotList!!.remove(obj)
                    AppUtils.writeToFile(context, mSpotFile, mSpotList)
                    mSelectingMarker!!.remove()
                }
            }
        }
    }

    /**
     * Leaves tracking: resets the mode, rotates north while keeping centre and zoom, restores the
     * button icon and tells the user. startMapDrawing also calls it when a new route is selected.
     */
    private fun setMapModeNeutral() {
        if (mMap == null) return

        // With tracking off, onLocationChanged updates the displays without moving the camera.
        mMapMode = MAP_MODE_NEUTRAL
        mTraceCurrent = false

        val currentPlace = mMap!!.cameraPosition
        val position = CameraPosition.Builder()
                .target(currentPlace.target)      // Keeps the current center of the map
                .zoom(currentPlace.zoom)            // Sets the zoom
                .bearing(0f) // Sets the orientation of the camera to north
                .build()            // Creates a CameraPosition from the builder
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position), null)

        mBtnCurChaser!!.setBackgroundResource(R.drawable.btn_location_nonfixed)

        Toast.makeText(context, R.string.end_curchase, Toast.LENGTH_SHORT).show()
    }

    // マーカーがクリックされた時に呼ばれるコールバック
    override fun onMarkerClick(marker: Marker): Boolean {
        // Chooses the map-wide info window adapter for the clicked marker, then opens its window.
        // A checkpoint with a target date gets the timed layout. A checkpoint without a date gets
        // its remaining distance as the snippet and the default window. A group marker gets the
        // photo layout, and any other marker the default window. Returning true suppresses the
        // map's default click handling.
        Log.w(TAG, "onMarkerClick")

        var infoIsGroupMarker = false

        var infoIsTimedCheckPoint = false
        run {
            // Identifies checkpoints by membership in mCheckPointList. The matching marker's tag
            // is the CheckPoint placed in startMapDrawing.
            for (m in mCheckPointList!!) {

                if (marker == m) {
                    val cp = marker.tag as CheckPoint

                    // Distance along the route from the rider's nearest point to the point stored
                    // with the checkpoint.
                    val restDistance = mGraphView!!.getRestDistance(mNearestPoint, cp.nearestPoint)

                    // Checkpoints saved without a date store -1, so only a positive date gets the
                    // timed layout.
                    if (cp.targetDate > 0) {
                        mMap!!.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                            override fun getInfoWindow(marker: Marker): View? {
                                return null
                            }

                            // Builds the info contents each time the window is drawn: title,
                            // target time, time left or overdue, and remaining distance. Any error
                            // returns null, which falls back to the default contents.
                            override fun getInfoContents(marker: Marker): View? {
                                var v: View? = null

                                try {
                                    val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                                    val layout = inflater.inflate(R.layout.window_checkpoint_info_with_time, null)

                                    val titleView = layout.findViewById<TextView>(R.id.checkpoint_title)
                                    val restTimeView = layout.findViewById<TextView>(R.id.checkpoint_time_rest)
                                    val restDistanceView = layout.findViewById<TextView>(R.id.checkpoint_distance_rest)
                                    val targetTimeView = layout.findViewById<TextView>(R.id.checkpoint_time)

                                    titleView.text = marker.title

                                    val targetLong = cp.targetDate
                                    val target = Calendar.getInstance()
                                    target.timeInMillis = targetLong
                                    // Formats the target in Japanese locale as month/day
                                    // hour:minute.
                                    targetTimeView.text = SimpleDateFormat("MM/dd HH:mm", Locale.JAPAN).format(Date(targetLong))

                                    val now = Calendar.getInstance()
                                    // 今と目標時間との差分を見る

                                    val result = now.compareTo(target) // 過ぎた場合は1、ちょうどは0

                                    Log.i(TAG, "time comp : " + target.timeInMillis + " : " + now.timeInMillis)
                                    Log.i(TAG, "time diff : " + (target.timeInMillis - now.timeInMillis))

                                    // Positive means time remaining, negative means overdue. Hours
                                    // and minutes come from truncating division, so both carry the
                                    // sign of the difference.
                                    val diff = target.timeInMillis - now.timeInMillis

                                    // For 5,400,000 ms this gives 1 hour and 30 minutes. For
                                    // -4,500,000 ms it gives -1 and -15, shown as 1 hour 15
                                    // minutes overdue.
                                    val dif_h = (diff / 1000 / 60 / 60).toInt()
                                    val dif_m = (diff / 1000 / 60 % 60).toInt()

                                    // Under an hour overdue, the hours are 0, so only the minutes
                                    // are shown; -600,000 ms shows 10 minutes overdue.
                                    if (diff < 0) {
                                        if (dif_h * -1 > 0) {
                                            restTimeView.text = (dif_h * -1).toString() + "時間" + dif_m * -1 + "分 超過"
                                        } else {
                                            restTimeView.text = (dif_m * -1).toString() + "分 超過"
                                        }
                                    } else if (dif_h > 0) {
                                        restTimeView.text = "あと " + dif_h + "時間" + dif_m + "分"
                                    } else {
                                        restTimeView.text = "あと " + dif_m + "分"
                                    }

                                    // A distance of zero or less, that is, at or past the
                                    // checkpoint, leaves the distance line empty.
                                    if (restDistance > 0) {
                                        val restDistanceText = String.format("%.1f", restDistance)
                                        restDistanceView.text = "あと" + restDistanceText + "km"
                                    } else {
                                        restDistanceView.text = ""
                                    }

                                    Log.w(TAG, "nearestpoint : " + cp.nearestPoint)

                                    v = layout
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                return v
                            }
                        })
                        // Makes the code below skip the group check and the default adapter,
                        // keeping the timed layout in place.
                        infoIsTimedCheckPoint = true

                    } else {
                        // マーカーの吹き出しの表示
                        if (restDistance > 0) {
                            // This snippet is shown by the default adapter set further down; one
                            // decimal, so 3.456 shows "3.5".
                            val restDistanceText = String.format("%.1f", restDistance)
                            marker.snippet = "あと" + restDistanceText + "km"
                        }
                    }

                    break
                }
            }
        }

        // The adapter is shared by all markers, so it must be replaced on every click; otherwise a
        // previous custom layout would still apply.
        if (!infoIsTimedCheckPoint) {

            for (m in mMarkerHashMap!!.values) {
                if (marker == m) {
                    setMarkerInfoTypeGroup()
                    infoIsGroupMarker = true
                    break
                }
            }

            // MarkerInfoWindowAdapter returns null for both views, which restores the default
            // title and snippet window.
            if (!infoIsGroupMarker) {
                mMap!!.setInfoWindowAdapter(MarkerInfoWindowAdapter())
            }
        }

        // In edit mode, tapping the open info window opens the edit dialog for that marker, and
        // the marker becomes the delete target.
        if (mEditCheckPointMode) {
            mMap!!.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    showInputCheckPointDialog(marker)
                }
            })
            mSelectingMarker = marker

            // チェックポイントを削除ボタンを有効にする
            if (marker.tag != null) {
                // Only tagged markers, meaning checkpoints and spots, can be deleted; start, goal,
                // member and convenience pins have no tag.
                val deleteBtn = requireView().findViewById<FloatingActionButton>(R.id.fabCheckPointDelete)
                deleteBtn?.visibility = View.VISIBLE
                deleteBtn?.setOnClickListener(this)
            }
        }

        // Opened explicitly, because returning true below stops the map from doing it.
        marker.showInfoWindow()

        // True consumes the click, so the map does not also re-centre on the marker.
        return true
    }

    /**
     * Installs the group-member layout for all info windows: the marker title plus the photo
     * cached under the snippet URL.
     */
    private fun setMarkerInfoTypeGroup() {
        mMap!!.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker): View? {
                return null
            }

            override fun getInfoContents(marker: Marker): View? {
                var v: View? = null
                try {
                    val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                    val layout = inflater.inflate(R.layout.window_group_member_info, null)

                    val infoTitleTxt = layout.findViewById<TextView>(R.id.info_title)
                    infoTitleTxt.text = marker.title

                    val infoImg = layout.findViewById<ImageView>(R.id.info_image)
                    // If the photo is not cached yet, the image view keeps its layout default.
                    val bmp = ImageCache.getImage(marker.snippet)

                    if (bmp != null) {
                        infoImg.setImageBitmap(bmp)
                    }

                    v = layout
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return v
            }
        })
    }

    /**
     * Same effect as the help button listener: the next three broadcasts carry "help".
     */
    fun onClickHelpButton() {
        mHelpCount = 3
    }

    /**
     * Hides the delete button when an info window closes; the listener is only registered in edit
     * mode.
     */
    override fun onInfoWindowClose(marker: Marker) {
        if (mEditCheckPointMode) {
            //チェックポイントを削除ボタンを無効にする
            val deleteBtn = requireView().findViewById<FloatingActionButton>(R.id.fabCheckPointDelete)
            deleteBtn?.visibility = View.GONE
        }
    }

    /**
     * Triggered when the user selects a range on the Elevation Graph.
     * @param bounds
     * @param length
     * @param angle
     * @param latLngList
     */
    override fun onRangeSelected(latLngList: List<LatLng>, length: Double, angle: Double, bounds: LatLngBounds?) {

        // Highlights the selected graph range on the map, fits the camera to it and reports its
        // length and gradient. Without a map the selection is ignored.
        if (mMap == null) {
            return
        }

        // Only one highlight is kept at a time.
        if (mSelectLine != null) {
            mSelectLine!!.remove()
        }

        // Drawn in a fixed light colour, thinner than the outward line.
        mSelectLine = mMap!!.addPolyline(PolylineOptions().add(*latLngList.toTypedArray()).width(12f).color(Color.argb(255, 179, 229, 252)))

        // Padding of 200 px; without bounds the camera stays where it is.
        if (bounds != null) {
            mMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200))
        }

        // 距離はkm、勾配は%で小数点1位まで
        val txtDis = String.format("%.1f", length / 1000)
        // The length arrives in metres and is shown in km, so 12,345 shows "12.3"; the angle is
        // shown as given, with one decimal.
        val txtGra = String.format("%.1f", angle)

        Toast.makeText(activity, "この区間の距離は" + txtDis + "km, 勾配は" + txtGra + "%です", Toast.LENGTH_LONG).show()
    }

    /**
     * Single-point selections from the graph are ignored.
     */
    override fun onPointSelected(latLng: LatLng) {

    }

    /**
     * Posts an ongoing notification while water mode blocks touches. Its action fires an intent
     * with the stop-water-mode action through PendingIntent.getActivity.
     */
    private fun showWaterModeNotification() {
        Log.i(TAG, "show notification")

        val nm = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val builder = NotificationCompat.Builder(activity!!)

        builder.setSmallIcon(R.drawable.ic_blur_off_white)
        builder.setContentTitle("雨の日モード稼働中")
        builder.setContentText("ただいま本アプリはタッチパネル操作をほぼ受け付けておりません")
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))

        // Whatever activity handles this action must end water mode; the intent carries no extras.
        val resultIntent = Intent("orz.kassy.latlonglabviewer.stopwatermode")
        val resultPendingIntent = PendingIntent.getActivity(context, 77, resultIntent, PendingIntent.FLAG_ONE_SHOT)

        builder.addAction(android.R.drawable.ic_input_delete, "終了する", resultPendingIntent)

        val notification = builder.build()
        // FLAG_NO_CLEAR keeps the notification from being removed by clearing notifications; only
        // the cancel in deleteWaterModeNotification removes it.
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR

        // A fixed id, so showing it again replaces it and the cancel call can find it.
        nm.notify(NOTIFICATION_WATER_MODE_ID, notification)
    }

    /**
     * Cancels by the same fixed id used in showWaterModeNotification.
     */
    private fun deleteWaterModeNotification() {
        val nm = activity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_WATER_MODE_ID)
    }

    /**
     * Creates and commits a new checkpoint for the currently stored route, and returns the Realm
     * object so it can be used as a marker tag.
     */
    private fun saveCheckPointToRealmDB(title: String, lat: Double, lng: Double,
                                        goalDateInMillis: Long, nearestPoint: Int): CheckPoint {

        Realm.init(context!!.applicationContext)
        val realm = Realm.getInstance(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name(CHECKPOINT_DB_FILE_NAME).build())
        realm.beginTransaction()

        // createObject needs an open write transaction, which is begun just above.
        val point = realm.createObject(CheckPoint::class.java)
        point.latitude = lat
        point.longitude = lng
        point.targetDate = goalDateInMillis
        point.title = title
        point.nearestPoint = nearestPoint
        // The creation time in milliseconds is the key that the update and delete methods search
        // by.
        point.createdDate = System.currentTimeMillis()
        point.routeId = PrefUtils.loadPrefRouteRowId(context)

        realm.commitTransaction()

        return point
    }

    /**
     * Finds the stored checkpoint by its creation time and rewrites its title and target date. The
     * first object with that time is the one changed.
     */
    private fun updateCheckPointToRealmDB(checkPoint: CheckPoint, title: String, goalDateInMillis: Long) {
        Realm.init(context!!.applicationContext)
        val realm = Realm.getInstance(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name(CHECKPOINT_DB_FILE_NAME).build())
        realm.beginTransaction()
        // The lookup uses the stored creation time, so it works even when the passed object is no
        // longer the same instance.
        val old = realm.where(CheckPoint::class.java).equalTo("mCreatedDate", checkPoint.createdDate).findFirst()

        old!!.targetDate = goalDateInMillis
        old.title = title

        realm.commitTransaction()
    }

    /**
     * Deletes the stored checkpoint whose creation time matches the given one.
     */
    private fun deleteCheckPointFromRealmDB(checkPoint: CheckPoint) {
        Realm.init(context!!.applicationContext)
        val realm = Realm.getInstance(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name(CHECKPOINT_DB_FILE_NAME).build())
        realm.beginTransaction()
        val old = realm.where(CheckPoint::class.java).equalTo("mCreatedDate", checkPoint.createdDate).findFirst()

        old!!.deleteFromRealm()

        realm.commitTransaction()
    }

    /**
     * Adds a red pin and saves a matching checkpoint. The position is the given one, or the map
     * centre when null. The route index nearest to that position is stored for later distance
     * calculations. With a date set, the target comes from the picker fields; otherwise -1 marks
     * no date.
     */
    private fun putCheckPointPin(pointName: String, isTargetDateSet: Boolean, latLng_: LatLng?) {
        var latLng = latLng_
        if (latLng == null) {
            // 新規作成の場合，地図の中心から
            latLng = LatLng(mMap!!.cameraPosition.target.latitude, mMap!!.cameraPosition.target.longitude)
        }

        // false is passed as the outward/homeward flag regardless of the stored preference.
        val nearestPoint = mGraphView!!.getNearestPoint(latLng, false,
                mTurningPoint)

        Log.w(TAG, "nearestPoint : " + nearestPoint)

        val targetDateMillis: Long
        if (isTargetDateSet) {
            tmpCheckPointMarker = mMap!!.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title(pointName))

            val c = Calendar.getInstance()
            // Calendar.set with these five fields keeps the current seconds and milliseconds.
            c.set(sCheckPointYear, sCheckPointMonth, sCheckPointDay, sCheckPointHour, sCheckPointMinute)
            targetDateMillis = c.timeInMillis
        } else {
            tmpCheckPointMarker = mMap!!.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title(pointName))

            // -1 fails the targetDate > 0 test in onMarkerClick, so the marker gets the plain
            // window.
            targetDateMillis = -1
        }

        // Saving after adding the marker lets the returned Realm object become the marker's tag.
        val cp = saveCheckPointToRealmDB(pointName, latLng.latitude, latLng.longitude, targetDateMillis, nearestPoint)

        //マーカーにチェックポイント情報を追加
        tmpCheckPointMarker?.tag = cp
    }

    // チェックポイント情報の更新
    private fun updateCheckPointPin(marker: Marker, checkPoint: CheckPoint, pointName: String, isTargetDateSet: Boolean) {
        // Updates the marker's title and tag at once, then stores the new name and target date (or
        // -1) in Realm.
        marker.title = pointName

        marker.tag = checkPoint // チェクポイントのオブジェクトを更新

        // The date comes from the same picker fields that putCheckPointPin uses.
        val targetDateMillis: Long
        if (isTargetDateSet) {
            val c = Calendar.getInstance()
            c.set(sCheckPointYear, sCheckPointMonth, sCheckPointDay, sCheckPointHour, sCheckPointMinute)

            targetDateMillis = c.timeInMillis

        } else {
            // -1 clears any earlier target date.
            targetDateMillis = -1
        }

        // Writes the change to Realm; the marker's title was already updated above.
        updateCheckPointToRealmDB(checkPoint, pointName, targetDateMillis)
    }

    // チェックポイント入力のダイアログを表示する
    private fun showInputCheckPointDialog(marker: Marker?) {
        // Opens the checkpoint edit dialog. With no marker it creates a new checkpoint at the map
        // centre. With a spot marker it removes the spot and creates a checkpoint at its position.
        // With a checkpoint marker it updates that checkpoint. The time checkbox chooses whether
        // the picker values are used.
        marker?.hideInfoWindow()

        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.dialog_checkpoint_input, null)

        val dialogBuilder = AlertDialog.Builder(context)

        val nameEditText = layout.findViewById<EditText>(R.id.editCheckPointName)

        // A new checkpoint starts empty with a hint; an existing marker pre-fills its current
        // title.
        if (marker == null) {
            nameEditText.hint = "名前を入れてください"
        } else {
            nameEditText.setText(marker.title)
        }

        // Kept in the companion object, so the time picker fragment can write the chosen date into
        // it.
        mTxtCheckPointTime = layout.findViewById(R.id.txtCheckPointTime)
        mTxtCheckPointTime!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val datePickerFragment = DatePickerFragment()

                datePickerFragment.show(fragmentManager!!, "test")

            }
        })

        // Checking the box opens the date picker, which then opens the time picker.
        val chkTime = layout.findViewById<CheckBox>(R.id.chkCheckPointTime)
        chkTime.setOnCheckedChangeListener { button, b ->
            if (b) {
                //チェックが入ったときの処理
                mTxtCheckPointTime!!.visibility = View.VISIBLE

                val datePickerFragment = DatePickerFragment()

                datePickerFragment.show(fragmentManager!!, "test")
            } else {
                //チェックが外れたときの処理
                mTxtCheckPointTime!!.visibility = View.GONE
            }
        }

        //ダイアログの設定
        dialogBuilder.setTitle("チェックポイント編集")
        dialogBuilder.setView(layout)
        // Positive button: the marker's tag decides between converting a spot, updating a
        // checkpoint or creating a new one.
        dialogBuilder.setPositiveButton("OK") { di, i ->
            if (marker != null && marker.tag != null && marker.tag is LatLngName) {
                //スポットをチェックポイントに変換する
                Log.w(TAG, "spotから昇華")
                // The spot is removed from the list and the spot file before the checkpoint is
                // created at its position.
                val spot = marker.tag as LatLngName
                mSpotList!!.remove(spot)
                AppUtils.writeToFile(context, mSpotFile, mSpotList)

                if (chkTime.isChecked) {
                    putCheckPointPin(nameEditText.text.toString(), true, spot.latLng)
                } else {
                    putCheckPointPin(nameEditText.text.toString(), false, spot.latLng)
                }
            } else if (marker != null && marker.tag != null && marker.tag is CheckPoint) {
                //チェックポイントの名前を更新する
                Log.w(TAG, "既存checkpointの編集")
                // An existing checkpoint keeps its Realm object, and only its name and date
                // change.
                val checkPoint = marker.tag as CheckPoint
                if (chkTime.isChecked) {
                    updateCheckPointPin(marker, checkPoint, nameEditText.text.toString(), true)
                } else {
                    updateCheckPointPin(marker, checkPoint, nameEditText.text.toString(), false)
                }
            } else {
                // No usable marker: the new pin goes to the map centre.
                Log.w(TAG, "新規に配置")
                if (chkTime.isChecked) {
                    putCheckPointPin(nameEditText.text.toString(), true, null)
                } else {
                    putCheckPointPin(nameEditText.text.toString(), false, null)
                }
            }
        }

        // Cancel does nothing; the picker fields keep any values already chosen.
        dialogBuilder.setNegativeButton("Cancel") { _, _ -> }

        dialogBuilder.setCancelable(true)

        //ダイアログ表示
        dialogBuilder.show()
    }

    /** 復路作成  */
    fun createReverseRoute() {
        // Confirms with the user before building the reverse route.
        val dialogBuilder = AlertDialog.Builder(context)

        dialogBuilder.setTitle("復路作成")
        dialogBuilder.setMessage("本機能で生成する復路ルートは、ただ往路を逆に辿るだけであり、一方通行などの道路事情を考慮していませんのでご注意ください。走行の際は必ず実際の交通規制に従ってください。")
        dialogBuilder.setNegativeButton("Cnacel",null)
        // Only OK builds the route; the negative button just closes the dialog.
        dialogBuilder.setPositiveButton("OK") { dialog, which -> createReverseRouteActually() }

        dialogBuilder.show()
    }

    fun createReverseRouteActually() {
        // Creates a new route that runs the current one backwards. It copies the route bitmap
        // under a new name based on the current time, reverses the graph's point list and inserts
        // a new route row. A spinner is shown while it runs, then dismissed 1.5 seconds later with
        // a success or failure toast.
        val proDia = ProgressDialog(context)

        proDia.setTitle("復路作成中...")
        proDia.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        proDia.show()

        var result = false

        val now = System.currentTimeMillis()

        // Bitmap paths are relative to the app's files directory.
        val from = File(context!!.filesDir.toString() + "/" + mBitmapFile)

        // The copy is named after the current milliseconds plus the source file's extension, so
        // repeated reversals get separate files.
        val destBitmapFile = "routes/" + now + LocalRouteDatabase.getExtension(mBitmapFile)

        val dest = File(context!!.filesDir.toString() + "/" + destBitmapFile)

        try {
            AppUtils.copyFile(from, dest)

            // The graph's list is used so that the reversed order matches what the graph shows.
            val eleList = mGraphView!!.getLatLngEleList()!! // 標高グラフの見た目での順序と合わせる
            val reversedList = ArrayList(eleList)
            reversedList.reverse()

            // The new title is the old one with a prefix added; the new route row gets its own
            // copied bitmap.
            LocalRouteDatabase.insert(context, "(復路)" + mRouteTitle, destBitmapFile, reversedList)

            Log.w(TAG, "reverse create complete")
            result = true
        } catch (e: IOException) {

        }

        // An IOException from the copy or the insert leaves result false, which selects the
        // failure message.
        if (result) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    proDia.dismiss()

                    Toast.makeText(context, "復路ルートを作成しました", Toast.LENGTH_LONG).show()
                }
            }, 1500)

        } else {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    proDia.dismiss()

                    Toast.makeText(context, "申し訳ありません、失敗しました...", Toast.LENGTH_LONG).show()
                }
            }, 1500)
        }
    }
    /**
     * Returns null for both views, which makes the map draw its default info window with title and
     * snippet. onMarkerClick installs it to undo a previous custom adapter.
     */
    private inner class MarkerInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        /**
         * Null means the map supplies the window frame.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        override fun getInfoContents(marker: Marker): View? {

            return null
        }
    }

    /**
     * Google Placesの近傍コンビニ検索APIを使用している。
     * 検索の中心は地図の中央（現在地追跡中は現在地）。
     */
    private inner class SearchConvenienceTask constructor(private val mContext: Context?) : AsyncTask<URL, Int, Boolean>() {
        /**
         * Filled on the background thread and read in onPostExecute. mLat and mLng are the search
         * centre fixed in onPreExecute.
         */
        private val mConvenienceList = ArrayList<LatLngName>()
        private var mLat: Double = 0.0
        private var mLng: Double = 0.0

        /**
         * Chooses the search centre on the main thread. In tracking modes it uses the last known
         * location, falling back to the camera target. Otherwise it uses the camera target,
         * shifted by half the overlay height in edit mode when the graph is shown. It then shows
         * the spinner and disables the button until onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val position = mMap!!.cameraPosition

            // In the tracking modes the camera target may be offset or tilted, so the actual
            // location is preferred.
            if (mMapMode == MAP_MODE_CURCHASE || mMapMode == MAP_MODE_CURTILT) {

                val coarsePermission = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                if (coarsePermission != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                val finePermission = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION)
                if (finePermission != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                // A null location falls back to the camera target below.
                val location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
                mLat = location?.latitude ?: position.target.latitude
                mLng = location?.longitude ?: position.target.longitude
            } else {
                val ll = LatLng(position.target.latitude, position.target.longitude)
                val searchLatLng: LatLng

                // In normal mode the camera target is used directly.
                if (!mEditCheckPointMode) {
                    searchLatLng = ll
                    mLat = searchLatLng.latitude
                    mLng = searchLatLng.longitude
                } else if (PrefUtils.loadPrefEleGraph(activity)) {

                    // The negative offset moves the camera target back toward the visible centre.
                    val shiftH = mGraphView!!.height + mToolbar!!.height

                    searchLatLng = AppUtils.getOffsetLatLng(mMap, ll, -(shiftH / 2))
                    mLat = searchLatLng.latitude
                    mLng = searchLatLng.longitude

                    Log.i(TAG, "ll1:" + ll.latitude + "," + ll.longitude)
                    Log.i(TAG, "ll2:" + searchLatLng.latitude + "," + searchLatLng.longitude)

                } else {
                    searchLatLng = ll
                    mLat = searchLatLng.latitude
                    mLng = searchLatLng.longitude
                }
            }

            // The spinner and the disabled button prevent overlapping searches until
            // onPostExecute.
            mPrgConveni!!.visibility = View.VISIBLE
            mBtnConveni!!.isEnabled = false
        }

        /**
         * Queries the Google Places nearby search, ranked by distance, for convenience stores
         * around mLat and mLng. It returns false on missing permissions or a failed request;
         * otherwise it collects the name and position of each result.
         */
        override fun doInBackground(vararg urls: URL): Boolean? {
            var result = true

            // Permissions are checked again because they can change after onPreExecute.
            val coarsePermission = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            if (coarsePermission != PackageManager.PERMISSION_GRANTED) {
                return false
            }
            val finePermission = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION)
            if (finePermission != PackageManager.PERMISSION_GRANTED) {
                return false
            }
            Log.w(TAG, "conveni search start ========================================= ")

            try {
                // Latitude and longitude are joined with a comma, as the location query parameter.
                val address = "?location=" + mLat + "," + mLng
                val urlstr = "https://maps.googleapis.com/maps/api/place/search/json" + address + "&sensor=true&rankby=distance&types=convenience_store&key=YOUR_API_KEY"
                val json = AppUtils.getStringFromUrl(urlstr)

                // A null body means the request itself failed, and the IOException turns that into
                // a false result.
                if (json == null) {
                    // 通信自体が失敗した場合
                    throw IOException()
                }

                Log.w(TAG, "convenience json : " + json)

                // Only the "results" array is read, and each entry must contain geometry.location
                // and name.
                val results = JSONObject(json).getJSONArray("results")
                val cnt = results.length()

                // Results arrive in distance order and are kept in that order.
                for (i in 0 until cnt) {
                    val joResult = results.get(i) as JSONObject

                    val joGeometry = joResult.getJSONObject("geometry")
                    val joLocation = joGeometry.getJSONObject("location")
                    val lat = joLocation.getDouble("lat")
                    val lng = joLocation.getDouble("lng")
                    val name = joResult.getString("name")

                    Log.i(TAG, "convenience : lat=$lat lng=$lng")

                    val latLngName = LatLngName(lat, lng, name)
                    mConvenienceList.add(latLngName)
                }

            } catch (e: IOException) {
                e.printStackTrace()
                result = false

            }

            return result
        }

        /**
         * Re-enables the button, reports failure, or deducts one trial use and drops a pin for
         * each store. Pins use the fixed title, the store name as snippet, and no tag, so they
         * cannot be deleted.
         */
        override fun onPostExecute(result: Boolean?) {
            val coarsePermission = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            if (coarsePermission != PackageManager.PERMISSION_GRANTED) {
                return
            }
            val finePermission = ActivityCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION)
            if (finePermission != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // Restored before the result check, so a failed search can be retried.
            mPrgConveni!!.visibility = View.GONE
            mBtnConveni!!.isEnabled = true

            // Failure returns before the deduction, so a failed search does not use a trial.
            if (!result!!) {
                Toast.makeText(mContext, "うまく探せませんでした...", Toast.LENGTH_LONG).show()
                return
            }
            // Deducted on every successful search, including one that finds no stores.
            trialConveniCount--
            if (mConvenienceList.size == 0) {
                Toast.makeText(mContext, "この周辺にコンビニは見つかりませんでした...", Toast.LENGTH_LONG).show()
            } else {
                // Pins are added without clearing earlier ones, so repeated searches add to the
                // map.
                for (i in mConvenienceList.indices) {

                    mMap!!.addMarker(MarkerOptions().position(mConvenienceList[i].latLng).title("コンビニ")
                            .snippet(mConvenienceList[i].name).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_store)))
                }
                Toast.makeText(mContext, mConvenienceList.size.toString() + "件のコンビニが見つかりました", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Date picker that starts on today. The chosen year, 0-based month and day go into the
     * companion fields, then the time picker opens, so one checkbox tap leads through both
     * dialogs.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {


        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            // Today's date from the default calendar is the starting value.
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            return DatePickerDialog(activity, this, year, month, day)
        }

        /**
         * The month is 0-based, as in Calendar; the toast adds 1 for display only.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            Toast.makeText(activity, year.toString() + "," + (month + 1) + "," + day, Toast.LENGTH_LONG).show()

            // Stored as the 0-based month so it can go straight into Calendar.set in
            // putCheckPointPin and updateCheckPointPin.
            sCheckPointYear = year
            sCheckPointMonth = month
            sCheckPointDay = day

            // Chaining here ensures the hour and minute are chosen after the date.
            val timePickerFragment = TimePickerFragment()
            timePickerFragment.show(fragmentManager!!, "test")
        }
    }

    /**
     * Time picker that stores the hour and minute and writes the full chosen date and time into
     * the dialog's time text view.
     */
    class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

        /**
         * Starts at the current time and follows the device's 24-hour setting.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val c = Calendar.getInstance()
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val minute = c.get(Calendar.MINUTE)

            return TimePickerDialog(activity, this, hour, minute, DateFormat.is24HourFormat(activity))
        }

        /**
         * The hour is 0–23, stored as given for Calendar.set.
         */
        override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
            sCheckPointHour = hourOfDay
            sCheckPointMinute = minute

            // The month is shown 1-based and minutes are not zero-padded, so hour 9 and minute 5
            // appear as "9:5".
            mTxtCheckPointTime!!.text = sCheckPointYear.toString() + "/" +
                    (sCheckPointMonth + 1) + "/" +
                    sCheckPointDay + " " +
                    sCheckPointHour + ":" +
                    sCheckPointMinute

            Toast.makeText(activity, hourOfDay.toString() + ":" + minute, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shared, class-level state. The picker fields and the time view reference live here because
     * the nested dialog fragments have no reference to the MainFragment instance.
     */
    companion object {

        private const val PIN_WIDTH = 64
        private const val PIN_WIDTH_MINI = 48
        /**
         * Chosen in drawRouteLineOnMap from the graph width and used for the start and goal pins.
         */
        private var sPinWidth = PIN_WIDTH
        /**
         * Fixed starting centre for the initial camera, used with INIT_ZOOM in onMapReady.
         */
        private val INIT_LATLNG = LatLng(38.258595, 137.6850225)
        private const val INIT_ZOOM = 4

        const val MODE_EDIT_NORMAL = 0
        const val MODE_EDIT_CHECKPOINT = 1
        const val FRAGMENT_MODE = "fragment_mode"
        const val CHECKPOINT_DB_FILE_NAME = "mycheckpoint.realm"

        /**
         * Tracking modes: none, follow position, and follow with route heading and tilt offset.
         */
        private const val MAP_MODE_NEUTRAL = 0
        private const val MAP_MODE_CURCHASE = 1
        private const val MAP_MODE_CURTILT = 2

        private const val TAG = "MainFragment"
        private const val NOTIFICATION_WATER_MODE_ID = 0
        /**
         * Asks for high-accuracy fixes every 3 seconds, accepting them as often as every second;
         * the log writes every third fix it receives.
         */
        private val REQUEST = LocationRequest.create()//インターバルを設定
                .setInterval(3000)       // 3 sec.
                .setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)//高精度を指定

        /**
         * Written by TimePickerFragment, and reassigned each time the checkpoint dialog opens.
         */
        private var mTxtCheckPointTime: TextView? = null
        /**
         * Date and time parts chosen in the pickers. They start at 0 and keep their last values
         * across dialogs.
         */
        private var sCheckPointYear = 0
        private var sCheckPointMonth = 0
        private var sCheckPointDay = 0
        private var sCheckPointHour = 0
        private var sCheckPointMinute = 0
    }
}
