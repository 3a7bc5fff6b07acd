/*
 * Shows the routes saved in a local database as a list, with a toolbar spinner that chooses
 * between all routes and favourites only. onResume and the spinner both call
 * queryDatabaseAndShowListView, which opens a fresh LocalRouteDatabase, builds a MyCursorAdapter
 * whose ViewBinder formats each row, and then retires the previous cursor and database. Row
 * buttons reach the activity through the static sSelf. The star toggles the favourite flag in
 * place, and the menu button opens a popup whose edit, delete and share actions read row data from
 * tags that bindView stored on that button. Tapping a row saves its id in preferences and finishes
 * the activity, and a review banner appears once enough routes exist.
 */
package orz.kassy.latlonglabviewer.ui

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crash.FirebaseCrash

import java.text.SimpleDateFormat
import java.util.Date

import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase
import orz.kassy.latlonglabviewer.utils.AppUtils
import orz.kassy.latlonglabviewer.utils.PrefUtils

/**
 * One object listens for list rows, row buttons, the popup menu and the toolbar spinner, so each
 * callback has to switch on view or item ids to tell its sources apart.
 */
class LocalRouteListActivity : AppCompatActivity(), AdapterView.OnItemClickListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, AdapterView.OnItemSelectedListener {
    companion object {
        private val REVIEW_MIN_NUM = 20
        private val TAG = "LocalRouteList"
        /**
         * This holds the latest created activity, until it is destroyed, so MyCursorAdapter can hand
         * it out as the click listener.
         */
        private var sSelf : LocalRouteListActivity? = null
    }
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * The current adapter is replaced whenever the list is queried again, and only its cursor is
     * swapped after an edit or a delete.
     */
    private var mAdapter: MyCursorAdapter? = null
    private var mTracker:Tracker? = null
    /**
     * This is the menu button tapped last. The edit, delete and share actions read its _id, title
     * and url tags, so it must be set before any popup item is used.
     */
    private var mSelectedItemView:View? = null
    // The database behind the list's cursor; closed when another one replaces it, and at destroy.
    private var mLocalRouteDB: LocalRouteDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before any list is built, because MyCursorAdapter.getView hands sSelf
        // out as the click listener for row buttons.
        sSelf = this
        setContentView(R.layout.activity_local_route_list)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        val adapter = ArrayAdapter(this, R.layout.spinner_item, resources.getStringArray(R.array.spinner_values))
        adapter.setDropDownViewResource(R.layout.spinner_dropdown)
        // The spinner's position picks the query: position 1 shows favourites only and position 0
        // shows all routes (see onItemSelected).
        val spinner = findViewById<View>(R.id.toolbarSpinner) as Spinner?
        spinner?.adapter = adapter
        spinner?.onItemSelectedListener = this

        val reviewBtn = findViewById<View>(R.id.btnReview) as TextView?
        reviewBtn?.setOnClickListener(this)

        val application = application as AnalyticsApplication
        mTracker = application.defaultTracker
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onResume() {
        super.onResume()
        // If the spinner is missing, the comparison becomes null == 1, which is false, so all
        // routes are shown. The list is rebuilt on every resume so that changes made elsewhere
        // appear.
        queryDatabaseAndShowListView((findViewById<View>(R.id.toolbarSpinner) as Spinner?)?.selectedItemPosition == 1)
        // A screen view is sent on every resume, not only on first creation.
        mTracker!!.setScreenName("LocalRouteListActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onDestroy() {
        super.onDestroy()
        mLocalRouteDB?.close()
        if (sSelf === this) sSelf = null
    }

    private fun queryDatabaseAndShowListView(favOnly : Boolean) {
        // Each call opens its own database. It becomes mLocalRouteDB further down, because the new
        // cursor reads through it.
        val localRouteDB = LocalRouteDatabase(this)
        val cursor = if(favOnly) localRouteDB.queryStarOnly() else localRouteDB.query()
        // With no cursor, the existing list and banner are left as they were.
        if(cursor == null) return
        // The route count is sent as a non-fatal report, not an actual crash.
        FirebaseCrash.report(Exception("Local Route list size : ${cursor.count}"))

        // The review banner stays visible only with at least REVIEW_MIN_NUM (20) routes and no
        // earlier review answer. The count is taken from the current query, so the favourites-only
        // list can hide it until all routes are shown again.
        if (cursor.count < REVIEW_MIN_NUM || PrefUtils.loadPrefDoneReview(this))
            findViewById<View>(R.id.layout_review).visibility = View.GONE
        else findViewById<View>(R.id.layout_review).visibility = View.VISIBLE

        startManagingCursor(cursor)
        val from = arrayOf("route_title", "date", "bmp_blob", "route_from", "total_length", "total_climb", "max_climb", "favorite")
        val to = intArrayOf(R.id.txtNameInList, R.id.txtDateInList, R.id.imageViewInList, R.id.txtFromInList, R.id.txtRouteLength, R.id.txtRouteHeight, R.id.txtRouteTime, R.id.imgRouteFavorite)
        val adapter : MyCursorAdapter
        // Only the row layout differs by API level; the column-to-view mapping is the same for
        // both.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            adapter = MyCursorAdapter(applicationContext, R.layout.view_local_route_list_row, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)
        }else{
            adapter = MyCursorAdapter(applicationContext, R.layout.view_local_route_list_row_v20, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER)
        }
        // The old cursor is released from activity management and closed through
        // changeCursor(null) before its database is closed on the next line. The new adapter
        // already exists at this point, so it can be installed right away.
        mAdapter?.let { stopManagingCursor(it.cursor); it.changeCursor(null) }
        mLocalRouteDB?.close()
        mLocalRouteDB = localRouteDB
        mAdapter = adapter
        // Every view listed in `to` is handled here and returns true. Returning false would let
        // SimpleCursorAdapter apply its default binding instead.
        mAdapter!!.viewBinder = object : SimpleCursorAdapter.ViewBinder {
            override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
                when (view.id) {
                    R.id.imageViewInList -> {
                        Log.i(TAG, "setViewValue may be heavy ================================================")
                        val bmpFileIndex = cursor.getColumnIndex("bmp_file")
                        val bmpName = cursor.getString(bmpFileIndex)
                        if (bmpName != null) {
                            val filePath = filesDir.toString() + "/" + bmpName
                            // Glide loads the image from the app's internal files directory, using
                            // the file name in bmp_file rather than the bytes of bmp_blob.
                            Glide.with(this@LocalRouteListActivity).load(filePath).into(view as ImageView)
                        } else Glide.with(this@LocalRouteListActivity).clear(view)
                        // This returns true even when there is no file name, so the default binder
                        // never tries to bind bmp_blob to the ImageView; a recycled row's image is
                        // cleared instead.
                        return true
                    }
                    R.id.txtDateInList -> {
                        val dateIndex = cursor.getColumnIndex("date")
                        val date = cursor.getLong(dateIndex)
                        // The date column holds epoch milliseconds, which are formatted as
                        // year/month/day hour:minute in the device's default time zone.
                        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
                        (view as TextView).setText(format.format(Date(date)))
                        return true
                    }
                    R.id.txtFromInList -> {
                        val fromIndex = cursor.getColumnIndex("route_from")
                        val from = cursor.getInt(fromIndex)
                        Log.i(TAG, "from ${from}")
                        // Each source constant from AppUtils maps to a fixed label, and any other
                        // value sets no text.
                        when (from) {
                            AppUtils.ROUTE_FROM_GOOGLEMYMAP -> {
                                Log.i(TAG, "from googlemymap")
                                (view as TextView).setText("Googleマイマップから");
                            }
                            AppUtils.ROUTE_FROM_LATLONGLAB -> (view as TextView).setText("ルートラボから");
                            AppUtils.ROUTE_FROM_RUNTASTIC -> (view as TextView).setText("Runtasticから");
                            AppUtils.ROUTE_FROM_LOCAL_CREATE -> (view as TextView).setText("本アプリで作成");
                        }

                        return true
                    }
                    R.id.txtNameInList -> {
                        val nameIndex = cursor.getColumnIndex("route_title")
                        val name = cursor.getString(nameIndex)
                        (view as TextView).setText(name)
                        return true
                    }
                    R.id.txtRouteHeight -> {
                        val index = cursor.getColumnIndex("total_climb")
                        val climb = cursor.getDouble(index)
                        (view as TextView).text = climb.toInt().toString() + " m"
                        return true
                    }
                    R.id.txtRouteLength -> {
                        val index = cursor.getColumnIndex("total_length")
                        val len = cursor.getDouble(index)
                        (view as TextView).text = (len / 1000).toInt().toString() + " km"
                        return true
                    }
                    R.id.txtRouteTime -> {
                        val lenIndex = cursor.getColumnIndex("total_length")
                        val len = cursor.getDouble(lenIndex)
                        // The time is estimated from length alone at 22000 per hour. A length of
                        // 33000 gives 1.5, so the text is "1h30m": the whole part, then the
                        // fractional hour times 60.
                        val time = len / 22000
                        (view as TextView).text = time.toInt().toString() + "h" + ((time % 1) * 60).toInt() + "m"
                        return true
                    }
                    R.id.imgRouteFavorite -> {
                        val fav = cursor.getInt(cursor.getColumnIndex("favorite")).toLong()
                        val id = cursor.getInt(cursor.getColumnIndex("_id")).toLong()
                        // The _id tag and a 0/1 favourite tag make the star button self-contained,
                        // so onClick can toggle it without consulting the cursor.
                        view.setTag(R.string.view_tag_id, id)

                        if (fav == 1L) {
                            (view as ImageView).setImageResource(R.drawable.favorite_on);
                            view.setTag(R.string.view_tag_favorite, 1)
                        } else {
                            (view as ImageView).setImageResource(R.drawable.favorite_off)
                            view.setTag(R.string.view_tag_favorite, 0)
                        }

                        return true
                    }
                }
                return false
            }
        }
        val listview = findViewById<View>(R.id.listviewLocalRoute) as ListView?
        listview?.adapter = mAdapter
        listview?.onItemClickListener = this

    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The _id tag is put on the row view in MyCursorAdapter.bindView, so the tapped row's own
        // id is used rather than the adapter position.
        val rowId = view.getTag(R.string.view_tag_id) as Long
        PrefUtils.savePrefRouteRowId(this@LocalRouteListActivity, rowId)
        // The chosen route is passed back only through preferences, with outward/homeward reset to
        // false, before this activity closes.
        PrefUtils.savePrefOutwardHomeward(this@LocalRouteListActivity, false)
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnRouteMenu -> {
                Log.i("LocalRouteList","onClick item menu")
                val popup = PopupMenu(this, v)
                val inflater = popup.getMenuInflater()
                inflater.inflate(R.menu.localroute_item, popup.getMenu())
                // This remembers which row's button opened the popup, because onMenuItemClick and
                // the dialogs read its tags later.
                mSelectedItemView = v
                popup.setOnMenuItemClickListener(this)
                popup.show()
            }
            R.id.imgRouteFavorite -> {
                // A short-lived database is used only for this toggle and closed at the end of the
                // branch. The list cursor is not requeried, so the icon and tag are updated by
                // hand.
                val localRouteDB = LocalRouteDatabase(this)
                val id = v.getTag(R.string.view_tag_id) as Long
                val fav = v.getTag(R.string.view_tag_favorite) as Int

                // The favourite tag reflects the last toggle rather than a fresh database read, so
                // repeated taps alternate between unFav and enFav.
                if (fav == 1) {
                    localRouteDB.unFav(id)
                    // On Lollipop and later, an animated drawable replaces the icon and is
                    // started. Older versions get the static icon and a redraw.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        (v as ImageButton).setImageResource(R.drawable.fade_out_star);
                        animateDrawables(v)
                    }else{
                        (v as ImageButton).setImageResource(R.drawable.favorite_off);
                        v.invalidate()
                    }
                    v.setTag(R.string.view_tag_favorite, 0)
                }else {
                    localRouteDB.enFav(id)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        (v as ImageButton).setImageResource(R.drawable.fill_in_star);
                        animateDrawables(v)
                        // The sparkle ImageView was attached to this button as a tag in
                        // MyCursorAdapter.getView.
                        val kirakira = v.getTag(R.string.view_tag_kirakira) as ImageView
                        animateDrawables(kirakira)
                    }else{
                        (v as ImageButton).setImageResource(R.drawable.favorite_on);
                        v.invalidate()
                    }
                    v.setTag(R.string.view_tag_favorite, 1)
                }
                localRouteDB.close()
            }
            R.id.btnReview -> {
                showReviewDialog()
            }
        }
    }

    private fun showReviewDialog() {
        // Opening the store page and choosing never both record the review as done and hide the
        // banner. Choosing later only sends a report, so the banner returns on the next query once
        // there are enough routes.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.string_title_please_review))
                .setMessage(getString(R.string.string_body_please_review))
                .setPositiveButton(getString(R.string.string_do), DialogInterface.OnClickListener { dialog, which ->
                    val uri = Uri.parse("https://play.google.com/store/apps/details?id=orz.kassy.latlonglabviewer&hl=ja")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    // Marking the review as done keeps the banner hidden in later queries, not
                    // just now.
                    PrefUtils.savePrefDoneReview(this@LocalRouteListActivity, true)
                    findViewById<View>(R.id.layout_review).visibility = View.GONE
                })
                .setNeutralButton(getString(R.string.string_never), DialogInterface.OnClickListener { dialog, which ->
                    PrefUtils.savePrefDoneReview(this@LocalRouteListActivity, true)
                    findViewById<View>(R.id.layout_review).visibility = View.GONE
                })
                .setNegativeButton(getString(R.string.string_after), DialogInterface.OnClickListener { dialog, which ->
                    FirebaseCrash.report(Exception("Refused review"))
                }).show()
    }

    /**
     * The ImageView's current drawable must implement Animatable, as the animated star drawables
     * set in onClick do; otherwise the cast throws.
     */
    private fun animateDrawables(imageView: ImageView) {
        Log.i(TAG, "animate drawable")
        (imageView.drawable as Animatable).start()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_localroute_edit -> {
                showEditDialog()
            }
            R.id.action_localroute_delete -> showDeleteDialog()
            R.id.action_localroute_share -> {
                val intent = Intent()
                intent.setAction(Intent.ACTION_SEND)
                // The share text is the row's title and route URL from the menu button's tags,
                // followed by a fixed suffix.
                val title = mSelectedItemView!!.getTag(R.string.view_tag_title) as String
                intent.putExtra(Intent.EXTRA_TEXT, title + " " + mSelectedItemView!!.getTag(R.string.view_tag_url) + " ルートラボビューワより");
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "ルートを共有"));
            }
        }
        // Returning false reports the item as not consumed, even though its action has already
        // run.
        return false
    }

    private fun showDeleteDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("このルートを削除しますか？")
        dialog.setPositiveButton("OK", android.content.DialogInterface.OnClickListener { dialog, which ->
            val localRouteDB = LocalRouteDatabase(this)
            // The row to delete is taken from the menu button that opened the popup, not from any
            // list selection.
            localRouteDB.delete(mSelectedItemView!!.getTag(R.string.view_tag_id) as Long)

            val cursor = localRouteDB.query()
            startManagingCursor(cursor)
            // changeCursor swaps in the fresh query and closes the previous cursor, so the activity
            // stops managing that one first. The list then shows all routes regardless of the
            // spinner.
            stopManagingCursor(mAdapter!!.cursor)
            mAdapter!!.changeCursor(cursor)
            mAdapter!!.notifyDataSetChanged()
            mLocalRouteDB?.close()
            mLocalRouteDB = localRouteDB

            // The saved route id is reset to -1 after any delete, whichever route was chosen
            // before.
            PrefUtils.savePrefRouteRowId(this@LocalRouteListActivity, -1L)
        })
        dialog.setNegativeButton("Cancel", android.content.DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        dialog.show()
    }

    private fun showEditDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("ルート名編集")
        val inputText = EditText(this);
        inputText.inputType = InputType.TYPE_CLASS_TEXT
        // The text field starts with the row's current title, read from the menu button's tag.
        inputText.setText(mSelectedItemView!!.getTag(R.string.view_tag_title) as String)
        dialog.setView(inputText)
        dialog.setPositiveButton("OK", android.content.DialogInterface.OnClickListener { dialog, which ->
            val localRouteDB = LocalRouteDatabase(this)
            val values = ContentValues()
            values.put("route_title", inputText.text.toString())
            // Only route_title is written. The list is then requeried with all routes, whatever
            // the spinner shows.
            localRouteDB.update(mSelectedItemView!!.getTag(R.string.view_tag_id) as Long, values)
            val cursor = localRouteDB.query()
            startManagingCursor(cursor)
            stopManagingCursor(mAdapter!!.cursor)
            mAdapter!!.changeCursor(cursor)
            mAdapter!!.notifyDataSetChanged()
            // The new cursor reads from this database, so it stays open until the list moves on.
            mLocalRouteDB?.close()
            mLocalRouteDB = localRouteDB
        })
        dialog.setNegativeButton("Cancel", android.content.DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        dialog.show()
    }

    /**
     * The adapter is nested, not inner, so it holds no reference to the activity, and click
     * handling goes through sSelf instead.
     */
    class MyCursorAdapter(context : Context , layout : Int, c: Cursor, from: Array<out String>, to: IntArray, flags : Int) : SimpleCursorAdapter(context , layout, c ,  from,  to,  flags){

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            // The row view gets its own tags because onItemClick reads _id from the tapped row
            // itself.
            view.setTag(R.string.view_tag_id, cursor.getLong(cursor.getColumnIndex("_id")))
            view.setTag(R.string.view_tag_url, cursor.getString(cursor.getColumnIndex("route_url")))
            view.setTag(R.string.view_tag_title, cursor.getString(cursor.getColumnIndex("route_title")))
            // the menu button carries the row data so the popup menu can use it
            val btn = view.findViewById<View>(R.id.btnRouteMenu)
            if(btn != null){
                val url   = cursor.getString(cursor.getColumnIndex("route_url"))
                val title = cursor.getString(cursor.getColumnIndex("route_title"))
                val id    = cursor.getLong  (cursor.getColumnIndex("_id"))

                btn.setTag(R.string.view_tag_url,url)
                btn.setTag(R.string.view_tag_title,title)
                btn.setTag(R.string.view_tag_id,id)
            }

            // This runs after the tags are set; super.bindView then calls the activity's
            // ViewBinder for each mapped view.
            super.bindView(view,context,cursor);
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position,convertView,parent)
            val menuBtn = view.findViewById<View>(R.id.btnRouteMenu) as ImageButton
            // The listeners and the sparkle tag are set on every getView call, because rows are
            // recycled and a reused view has to point at the current sSelf.
            menuBtn.setOnClickListener(sSelf)
            val favBtn = view.findViewById<View>(R.id.imgRouteFavorite) as ImageButton
            favBtn.setOnClickListener(sSelf)
            favBtn.setTag(R.string.view_tag_kirakira, view.findViewById<View>(R.id.imgKiraKira))

            return view;
        }
    }

    /**
     * Positions other than 0 and 1 do nothing. Each selection rebuilds the adapter and opens a new
     * database from scratch.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        when(position){
            1 -> queryDatabaseAndShowListView(true)
            0 -> queryDatabaseAndShowListView(false)
        }
    }

    /**
     * When nothing is selected, the current list stays unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
