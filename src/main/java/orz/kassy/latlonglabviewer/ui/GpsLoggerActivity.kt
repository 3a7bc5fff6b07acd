/*
 * Lists the GPS log records from the local database in a RecyclerView and lets the user start a
 * new log, stop the one being recorded, delete logs, and export a log as KML or GPX through a
 * share chooser. The log being recorded is tracked by a timestamp kept in PrefUtils, where -1
 * means nothing is recording. That value decides whether the add button shows and which row gets
 * the stop button. The activity itself handles every row button's click and reads the log's
 * database id from a view tag. onResume loads mLogDataList through queryAndShow; the insert and
 * delete dialogs then edit that list in place and notify the adapter of each change.
 */
package orz.kassy.latlonglabviewer.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.db.GpsLoggerDatabase
import orz.kassy.latlonglabviewer.model.GpsLoggerData
import orz.kassy.latlonglabviewer.utils.PrefUtils
import orz.kassy.latlonglabviewer.xml.XmlBuilder

/**
 * The activity is passed to MyAdapter as its OnClickListener, so onClick handles the delete, share
 * and stop taps from every row.
 */
class GpsLoggerActivity : AppCompatActivity(), View.OnClickListener {

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: MyAdapter? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Holds -1 when no log is being recorded; otherwise it holds the start timestamp of the
     * recording log, which onBindViewHolder compares with each row's mDate. It stays 0 until
     * onResume loads the saved value.
     */
    private var mLogRecordingId: Long = 0 // 記録中のログのID
    /**
     * Backing list for MyAdapter. It is null until queryAndShow runs in onResume, and new logs are
     * inserted at index 0 so they appear at the top.
     */
    private var mLogDataList: ArrayList<GpsLoggerData>? = null // RecyclerViewのデータベース的なもの

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps_logger)

        // toolbar
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)

        // FAB:Floating Action Button
        val fab = findViewById<View>(R.id.fabAddGpsLog) as FloatingActionButton
        fab.setOnClickListener { showLoggerTitleDialog() }

        // ログ保存用ディレクトリを作成
        val dirStr = getLoggerDirectoryPath(this@GpsLoggerActivity)
        val path = File(dirStr)
        path.mkdirs()

        // RecyclerView
        mRecyclerView = findViewById<View>(R.id.recyclerGpsLogger) as RecyclerView
        mRecyclerView!!.setHasFixedSize(true)
        // use a linear layout manager
        mLayoutManager = LinearLayoutManager(this)
        mRecyclerView!!.layoutManager = mLayoutManager
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_create_route, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var res = super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.menuButtonInfo -> {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("注意")
                dialog.setMessage("GPSログは本アプリでルート表示中のみ記録されます。スリープ時や他のアプリ使用時は記録しません。")
                dialog.setPositiveButton("OK", null)
                dialog.show()
            }
        }
        return res
    }

    override fun onResume() {
        super.onResume()
        // GPSログ記録中チェックしてONならログの停止ボタン
        mLogRecordingId = PrefUtils.loadPrefGpsLoggerId(this)
        if (mLogRecordingId != -1L) {
            val btn = findViewById<View>(R.id.fabAddGpsLog)
            btn.visibility = View.GONE // 記録中は新しい記録を追加不可能
        }
        // Rebuilds the list from the database on every resume, replacing any in-memory edits made
        // earlier.
        queryAndShow()
    }

    override fun onPause() {
        super.onPause()
    }

    // DBからのデータ取得と新しいログ表示のアップデート処理を行う。
    private fun queryAndShow() {
        val helper = GpsLoggerDatabase(this@GpsLoggerActivity)
        // query2 with no argument yields the full list of logs. A new adapter is attached each
        // time instead of notifying the old one, so all rows bind again.
        mLogDataList = helper.query2()
        mAdapter = MyAdapter(this@GpsLoggerActivity)
        mRecyclerView!!.adapter = mAdapter
        // The helper can be closed straight away because the records are already held in
        // mLogDataList.
        helper.close()
    }

    /**
     * Binds rows straight from the enclosing activity's mLogDataList. Every row button forwards to
     * mClickListener, with its log's database id stored as a tag under R.string.view_tag_id.
     */
    private inner class MyAdapter(private val mClickListener: View.OnClickListener) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        // create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_gps_logger_list_row, parent,
                false)
            return ViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.mTextView.text = mLogDataList!![position].mLogTitle
            // Renders the millisecond timestamp mDate as year/month/day hour:minute.
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
            val str = sdf.format(Date(mLogDataList!![position].mDate))
            holder.mTextDate.text = str
            holder.mTextDateFin.text = ""
            // The recording row is matched by timestamp, not by database id, because
            // showLoggerTitleDialog saves the same start time both as the row's mDate and as the
            // preference value.
            if (mLogDataList!![position].mDate == mLogRecordingId) {
                // 記録中だからいろいろ消して、ストップボタンだけを出す
                holder.mBtnStop.setTag(R.string.view_tag_id, mLogDataList!![position].mId) // list上の位置というよりデータベース上のID
                holder.mBtnStop.setOnClickListener(mClickListener)
                holder.mBtnStop.visibility = View.VISIBLE
                holder.mBtnDelete.visibility = View.GONE
                holder.mBtnShare.visibility = View.GONE
                holder.mTextRecording.visibility = View.VISIBLE
            } else {
                // その他のケースだとストップボタンを消す・・・
                holder.mBtnStop.visibility = View.GONE
                holder.mBtnDelete.visibility = View.VISIBLE
                holder.mBtnShare.visibility = View.VISIBLE
                holder.mTextRecording.visibility = View.GONE
            }
            // Tags and listeners are set again on every bind for the same recycling reason, so a
            // reused button never carries another row's id.
            holder.mBtnDelete.setTag(R.string.view_tag_id, mLogDataList!![position].mId)
            holder.mBtnShare.setTag(R.string.view_tag_id, mLogDataList!![position].mId)
            holder.mBtnDelete.setOnClickListener(mClickListener)
            holder.mBtnShare.setOnClickListener(mClickListener)
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var mTextView: TextView
            var mTextDate: TextView
            var mTextDateFin: TextView
            var mBtnDelete: ImageButton
            var mBtnShare: ImageButton
            var mBtnStop: Button
            var mTextRecording: TextView

            init {
                // 普通に使ってこんなキャストが必要な仕様どうかと思うのだが
                mTextView = v.findViewById<View>(R.id.txtLogTitle) as TextView
                mTextDate = v.findViewById<View>(R.id.txtLogDate) as TextView
                mTextDateFin = v.findViewById<View>(R.id.txtLogDateFin) as TextView
                mBtnDelete = v.findViewById<View>(R.id.btnLogDelete) as ImageButton
                mBtnShare = v.findViewById<View>(R.id.btnLogShare) as ImageButton
                mBtnStop = v.findViewById<View>(R.id.btnLogStop) as Button
                mTextRecording = v.findViewById<View>(R.id.txtLogRecording) as TextView
            }
        }

        override fun getItemCount(): Int {
            // Only reached once the adapter is attached, and queryAndShow assigns the list before
            // it attaches the adapter.
            return mLogDataList!!.size
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnLogDelete -> {
                // onBindViewHolder boxed mId into the tag, so the cast back to Long matches.
                val id = v.getTag(R.string.view_tag_id) as Long
                showDeleteDialog(id)
            }

            R.id.btnLogShare -> {
                val id = v.getTag(R.string.view_tag_id) as Long
                try {
                    val helper = GpsLoggerDatabase(this@GpsLoggerActivity)
                    // query2 with an id fetches a single record. The helper is closed before the
                    // dialog opens because only the returned data is used afterwards.
                    val data = helper.query2(id)
                    helper.close()
                    val name = data.mLogTitle
                    showShareDialog(this@GpsLoggerActivity, data, name)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            R.id.btnLogStop -> {
                // Clearing both the field and the preference ends the recording.
                // notifyDataSetChanged rebinds every row, so the former recording row switches
                // back to its delete and share buttons.
                mLogRecordingId = -1L
                PrefUtils.savePrefGpsLoggerId(this@GpsLoggerActivity, -1L)
                mAdapter!!.notifyDataSetChanged()
                val btn = findViewById<View>(R.id.fabAddGpsLog)
                btn.visibility = View.VISIBLE // 記録停止したので新しい記録を追加可能
            }
        }
    }

    // 該当するIDが存在しない場合は-1を返す。
    private fun getPositionFromId(id: Long): Int {
        val size = mLogDataList!!.size
        for (i in 0 until size) {
            if (id == mLogDataList!![i].mId) {
                return i
            }
        }
        return -1
    }

    // 入力されたタイトル等でローカルGPSログを開始する。
    private fun showLoggerTitleDialog() {
        val li = LayoutInflater.from(this@GpsLoggerActivity)
        val prEntryView = li.inflate(R.layout.dialog_name_input, null)
        val editTextDialog = prEntryView.findViewById<View>(R.id.editTextDialog) as EditText
        val adb = AlertDialog.Builder(this@GpsLoggerActivity)
        val sdf = SimpleDateFormat("yyyy年MM月dd日HH時mm分のログ")
        // The default title is built from the current time.
        val time = sdf.format(Date(System.currentTimeMillis()))
        editTextDialog.setText(time)
        // The whole default text is selected, so typing replaces it at once.
        editTextDialog.setSelection(0, time.length)
        adb.setTitle("GPSログの名前を決めてください")
        adb.setView(prEntryView)
        adb.setPositiveButton("OK") { dialog, which ->
            val now = System.currentTimeMillis()
            // RecyclerView表示のデータベースをここでアップデートしてしまう…
            val helper = GpsLoggerDatabase(this@GpsLoggerActivity)
            // The same timestamp becomes the row's date and the log file name. For example, now =
            // 12345 gives "12345.log", which getLoggerFilePath(context, 12345) rebuilds at export
            // time.
            val newData = helper.insert(editTextDialog.text.toString(), now,
                now.toString() + ".log", null, 0)
            // The returned record goes on top so the list matches the notifyItemInserted(0) call
            // below without re-querying.
            mLogDataList!!.add(0, newData) // 暫定処理
            // prefもアップデート
            PrefUtils.savePrefGpsLoggerId(this@GpsLoggerActivity, now)
            mLogRecordingId = now

            val btn = findViewById<View>(R.id.fabAddGpsLog)
            btn.visibility = View.GONE // 記録中は新しい記録を追加不可能
            // ボタン置換えと置換え先に存在させるようにstopボタンのリスナ再設定
            mAdapter!!.notifyItemChanged(getPositionFromId(newData.mId))
            // 追加分の通知
            mAdapter!!.notifyItemInserted(0)
            // 最上部にスクロール
            mRecyclerView!!.scrollToPosition(0)
            helper.close()
        }
        adb.setNegativeButton("Cancel") { dialog, which -> }
        adb.show()
    }

    // kmlを作成して共有する
    private fun createKml(inFilePath: String, outFilePath: String) {
        // Order matters here: the log is read and the KML written before the file is made readable
        // and wrapped in a content URI for the ACTION_SEND chooser.
        try {
            val builder = XmlBuilder(this, outFilePath)
            builder.readLogFile(inFilePath)
            builder.publishKml()
            val checkFile = File(outFilePath)
            checkFile.setReadable(true, false) // Makes file world-readable
            Log.i(TAG, "file:" + checkFile.absolutePath + ", " + checkFile.exists())
            val contentUri = FileProvider.getUriForFile(this@GpsLoggerActivity, packageName, checkFile)
            Log.i(TAG, "uri:$contentUri")
            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            intent.type = "text/xml"
            startActivity(Intent.createChooser(intent, "xmlファイルを共有"))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this, "中身が空のようです...", Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "すいません、失敗しました...", Toast.LENGTH_LONG).show()
        }
    }

    // gpxを作成して共有する
    private fun createGpx(inFilePath: String, outFilePath: String) {
        // Follows the same steps and failure toasts as createKml, but publishTimeStampedGpx writes
        // GPX output instead of KML.
        try {
            val builder = XmlBuilder(this, outFilePath)
            builder.readLogFile(inFilePath)
            builder.publishTimeStampedGpx()
            val checkFile = File(outFilePath)
            checkFile.setReadable(true, false) // Makes file world-readable
            val contentUri = FileProvider.getUriForFile(this@GpsLoggerActivity, packageName, checkFile)
            Log.i(TAG, "file:" + checkFile.absolutePath + ", " + checkFile.exists())
            Log.i(TAG, "uri:$contentUri")
            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            intent.type = "text/xml"
            startActivity(Intent.createChooser(intent, "xmlファイルを共有"))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Toast.makeText(this, "中身が空のようです...", Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this, "すいません、失敗しました...", Toast.LENGTH_LONG).show()
        }
    }

    // kml かgpx を選べるようにしてPositiveで書き出す。
    private fun showShareDialog(context: Context, data: GpsLoggerData, name: String) {
        val li = LayoutInflater.from(this@GpsLoggerActivity)
        val prEntryView = li.inflate(R.layout.dialog_select_share_type, null)
        val adb = AlertDialog.Builder(this@GpsLoggerActivity)
        val radioGroup = prEntryView.findViewById<View>(R.id.radioGroupXmlType) as RadioGroup
        val editName = prEntryView.findViewById<View>(R.id.editGpsLoggerShareName) as EditText
        editName.setText(name)
        adb.setTitle("GPSログをファイルに書き出し")
        adb.setView(prEntryView)
        adb.setPositiveButton("OK") { dialog, which ->
            // ファイル名をチェックしなければ…
            val inputName = editName.text.toString()
            // Rejects names containing any of / \ : ? * " < > |. For example, "run/1" shows a
            // toast and nothing is written, while "run 1" passes.
            if (inputName.contains("/") ||
                inputName.contains("\\") ||
                inputName.contains(":") ||
                inputName.contains("?") ||
                inputName.contains("*") ||
                inputName.contains("\"") ||
                inputName.contains("<") ||
                inputName.contains(">") ||
                inputName.contains("|")) {
                Toast.makeText(this@GpsLoggerActivity, "ファイル名に使えない文字が含まれています...", Toast.LENGTH_LONG).show()
            } else {
                val radioId = radioGroup.checkedRadioButtonId
                // Only the two radio ids trigger an export; if none is checked,
                // checkedRadioButtonId is -1 and OK does nothing. The input path comes from
                // data.mDate and the output path from the typed name, so "walk" with KML writes
                // gpslog/walk.kml.
                when (radioId) {
                    R.id.radioKml -> createKml(getLoggerFilePath(context, data.mDate), getKmlFilePath(context, inputName))
                    R.id.radioGpx -> createGpx(getLoggerFilePath(context, data.mDate), getGpxFilePath(context, inputName))
                }
            }
        }
        adb.setNegativeButton("Cancel") { dialog, which -> }
        adb.setCancelable(true)
        adb.show()
    }

    // 確認付きでDB上のログを削除する。
    private fun showDeleteDialog(id: Long) {
        val adb = androidx.appcompat.app.AlertDialog.Builder(this)
        adb.setTitle("このログを削除しますか？")
        adb.setPositiveButton("OK") { dialog, which ->
            // 消す
            val helper = GpsLoggerDatabase(this@GpsLoggerActivity)
            // The record is deleted from the database first. The in-memory list and adapter change
            // only when the id is found in mLogDataList.
            helper.delete(id)
            val pos = getPositionFromId(id)
            if (pos >= 0) {
                mLogDataList!!.removeAt(pos)
                mAdapter!!.notifyItemRemoved(pos)
            }
            helper.close()
        }
        adb.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
        adb.show()
    }

    companion object {

        private const val TAG = "GpsLoggerActivity"

        /**
         * Every path builder here resolves under filesDir/gpslog/, the directory that onCreate
         * creates.
         */
        fun getLoggerDirectoryPath(context: Context): String {
            return context.filesDir.toString() + "/gpslog/"
        }

        /**
         * Rebuilds a log file path from a timestamp, using the same "<millis>.log" name that
         * showLoggerTitleDialog gives at insert.
         */
        fun getLoggerFilePath(context: Context?, date: Long): String {
            return "" + context!!.filesDir.toString() + "/gpslog/" + date + ".log"
        }

        /**
         * Appends .kml to the given string, so "walk" becomes filesDir/gpslog/walk.kml.
         */
        fun getKmlFilePath(context: Context, name: String): String {
            return context.filesDir.toString() + "/gpslog/" + name + ".kml"
        }

        /**
         * Appends .gpx to the given string, so "walk" becomes filesDir/gpslog/walk.gpx.
         */
        fun getGpxFilePath(context: Context, name: String): String {
            return context.filesDir.toString() + "/gpslog/" + name + ".gpx"
        }
    }
}
