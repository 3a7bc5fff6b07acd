/*
 * Shows a list of routes downloaded as JSON, each row with a title, a date and an image, and opens
 * a chosen route's link in DownloadGoogleMyMapsActivity when that link contains "google.com". Each
 * onResume starts a DownloadTask, which empties mRouteList, fetches the JSON off the main thread,
 * then parses it into mRouteList and attaches a fresh MyGridAdapter. The spinner toggles
 * mSortType, and both getView and onItemClick read it to map a row position to a list index,
 * either forward or reversed. The adapter holds no data of its own and reads the activity's
 * mRouteList directly.
 */
package orz.kassy.latlonglabviewer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import org.json.JSONArray

import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.model.OfficialRoute
import orz.kassy.latlonglabviewer.utils.AppUtils

class OfficialRouteListActivity : AppCompatActivity(), AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    private var mGridView: ListView? = null
    private var mAdapter: MyGridAdapter? = null
    private var mRouteList: ArrayList<OfficialRoute>? = null
    private var mTracker: Tracker? = null

    /**
     * True keeps the downloaded order, and false shows the rows reversed.
     */
    private var mSortType = true

    private var mSpinner: Spinner? = null

    companion object {
        private val TAG = "OfficialRoute"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_official_route_list)

        mGridView = findViewById(R.id.officialRouteGridView) as ListView

        val toolbar = findViewById(R.id.toolbar_official_route) as Toolbar

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        // set spinner
        val adapter = ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.spinner_sort_official))
        adapter.setDropDownViewResource(R.layout.spinner_dropdown)
        mSpinner = findViewById(R.id.officialRouteSpinner) as Spinner
        mSpinner!!.setAdapter(adapter)
        // Each selection calls onItemSelected on this activity, which sets mSortType from the
        // chosen position.
        mSpinner!!.setOnItemSelectedListener(this)

        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker

    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, so returning to the screen downloads and rebuilds the list
        // again.
        val task = DownloadTask()
        task.execute()

        mTracker!!.setScreenName("OfficialRouteListActivity");
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build());
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Rows past the end of the list open nothing.
        if (mRouteList!!.size <= position) {
            return
        }
        // The lookup mirrors the index as getView does, so the route opened is the row shown.
        val url = mRouteList!![if (mSortType) position else mRouteList!!.size - position - 1].url
        // Only links containing this text are opened, and for any other link the screen stays as
        // it is.
        if (url.contains("google.com")) {
            val intent = Intent(this, DownloadGoogleMyMapsActivity::class.java)
            intent.action = "android.intent.action.VIEW"
            intent.data = Uri.parse(url)
            startActivity(intent)
            // The list activity ends after handing off, so it is not left under the new screen.
            finish()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (position == 0) {
            mSortType = true
        } else if (position == 1) {
            mSortType = false
        }
        // Reassigning the adapter makes the ListView redraw its rows, which getView then maps with
        // the new mSortType.
        mGridView!!.adapter = mAdapter
        mGridView!!.invalidate()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    private inner class DownloadTask : AsyncTask<Void, Int, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Each download starts from an empty list, so parseJson appends into nothing and
            // routes are not duplicated across resumes.
            mRouteList = ArrayList<OfficialRoute>()
        }

        override fun doInBackground(vararg params: Void): String {

            val url = StringBuilder()
            url.append("https://routes-host.example/OfficialRoutes/routes.json")

            // The returned text is passed to onPostExecute, which runs on the main thread.
            return AppUtils.getStringFromUrl(url.toString())
        }

        override fun onPostExecute(result: String) {
            this@OfficialRouteListActivity.parseJson(result)
            mAdapter = MyGridAdapter(this@OfficialRouteListActivity, R.layout.view_official_route_grid)

            mGridView!!.adapter = mAdapter
            mGridView!!.setOnItemClickListener(this@OfficialRouteListActivity)

            // The progress indicator is hidden only once rows are attached.
            val prg = findViewById<View>(R.id.progressOfficialRoute)
            prg.visibility = View.GONE
        }
    }

    /**
     * This expects a JSON array of objects, each with title, date, imageUrl and url strings, and
     * getString throws if a key is missing. Routes are appended in array order.
     */
    private fun parseJson(result: String) {
        val array = JSONArray(result)
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            mRouteList!!.add(OfficialRoute(o.getString("title"), o.getString("date"), o.getString("imageUrl"), o.getString("url")))
        }
    }

    inner class MyGridAdapter(context: Context, resource: Int) : ArrayAdapter<Any>(context, resource) {

        private val mInflater: LayoutInflater

        init {
            this.mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * The row count comes from mRouteList and not from the ArrayAdapter's own items, which are
         * never added.
         */
        override fun getCount(): Int {
            return mRouteList!!.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            if (mRouteList!!.size <= position) {
                return null
            }

            val route: OfficialRoute
            // Reverse mode maps position p to size - p - 1, so with 3 routes row 0 shows index 2
            // and row 2 shows index 0.
            if (mSortType) {
                route = mRouteList!![position]
            } else {
                route = mRouteList!![mRouteList!!.size - position - 1];
            }
            // A recycled row is reused when one is given, and a new one is inflated otherwise.
            var view = convertView
            if (view == null) {
                view = mInflater.inflate(R.layout.view_official_route_grid, parent, false)
            }

            // set name
            val txtName = view!!.findViewById(R.id.txtNameInOfficialGrid) as TextView
            txtName.text = route.title

            // set date
            val txtDate = view.findViewById(R.id.txtDateInOfficialGrid) as TextView
            txtDate.text = route.date

            // set image
            val imageView = view.findViewById(R.id.imageViewInOfficialGrid) as ImageView
            Log.i(TAG, "image url : " + route.imageUrl)
            // Glide loads the image asynchronously into this row's ImageView, bound to this
            // activity's lifecycle.
            Glide.with(this@OfficialRouteListActivity).load(route.imageUrl).into(imageView)

            return view
        }
    }

}
