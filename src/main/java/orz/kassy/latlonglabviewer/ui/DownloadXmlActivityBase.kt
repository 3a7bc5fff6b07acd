/*
 * Subclasses supply the site by assigning the three protected fields and implementing the two URL
 * callbacks. Each finished page load stores its URL and toggles the download button. A tap asks
 * for a route name and starts a background task bound to the URL current at that moment. The task
 * names its file by the current time in milliseconds. Only on success does it write a database row
 * pointing at that file and a sibling .lle path, save the row id as the chosen route and close the
 * screen. A failed download shows a toast and leaves the screen open.
 */
package orz.kassy.latlonglabviewer.ui

import android.app.AlertDialog
import android.content.ContentValues
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase
import orz.kassy.latlonglabviewer.utils.AppUtils
import orz.kassy.latlonglabviewer.utils.PrefUtils

/**
 * Browses a route site in a WebView, starting at the intent's URL or FIRST_URL. On a page that
 * isDownloadableUrl accepts, the download button fetches getXmlDownloadUrl into routes/ and adds
 * the route row (route_from ROUTE_FROM) as the chosen route.
 */
abstract class DownloadXmlActivityBase : AppCompatActivity() {
    /**
     * These are read after construction: FIRST_URL when onCreate loads the first page, the other
     * two when a download is saved, so a subclass must have set them by then.
     */
    protected var FIRST_URL: String = ""
    protected var ROUTE_FROM: Int = 0
    protected var FILE_EXTENSION: String = ""

    private var mWebView: WebView? = null
    private var mBtnDownload: View? = null
    private var mCurrentUrl: String? = null

    abstract fun getXmlDownloadUrl(currentUrl: String?): String

    abstract fun isDownloadableUrl(currentUrl: String?): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_xml)

        mBtnDownload = findViewById(R.id.btnDownloadXml)
        // The URL is read at tap time, so the download belongs to the page on screen when the
        // button is pressed.
        mBtnDownload!!.setOnClickListener { showTitleDialog(mCurrentUrl!!) }

        mWebView = findViewById(R.id.webViewDownload)
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                mCurrentUrl = url
                mBtnDownload!!.visibility = if (isDownloadableUrl(url)) View.VISIBLE else View.GONE
            }
        }
        // A data URI on the starting intent takes priority; FIRST_URL is used only when there is
        // none.
        mWebView!!.loadUrl(intent.dataString ?: FIRST_URL)
    }

    private fun showTitleDialog(pageUrl: String) {
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_name_input, null)
        val editText = layout.findViewById<EditText>(R.id.editTextDialog)
        AlertDialog.Builder(this)
                .setTitle("ルートの名前を決めてください")
                .setView(layout)
                .setPositiveButton("OK") { _, _ -> DownloadTask(pageUrl, editText.text.toString()).execute() }
                .setNegativeButton("Cancel", null)
                .show()
    }

    private inner class DownloadTask(private val mPageUrl: String, private val mTitle: String) : AsyncTask<Void, Int, Boolean>() {
        /**
         * One timestamp names both files and fills the DATE column; with 1234 and FILE_EXTENSION
         * .gpx the paths end in /1234.gpx and /1234.lle.
         */
        private val mNow = System.currentTimeMillis()
        private val mXmlFile = LocalRouteDatabase.ROUTES_DIR + "/" + mNow + FILE_EXTENSION

        override fun doInBackground(vararg params: Void): Boolean =
                AppUtils.writeFileFromUrl(this@DownloadXmlActivityBase, mXmlFile, getXmlDownloadUrl(mPageUrl))

        override fun onPostExecute(result: Boolean) {
            if (!result) {
                Toast.makeText(this@DownloadXmlActivityBase, "申し訳ありません、ダウンロードに失敗しました...", Toast.LENGTH_LONG).show()
                return
            }
            // The .lle path is only recorded here; nothing in this task creates that file.
            val values = ContentValues()
            values.put(LocalRouteDatabase.LRDataColumns.ROUTE_TITLE, mTitle)
            values.put(LocalRouteDatabase.LRDataColumns.XML_FILE, mXmlFile)
            values.put(LocalRouteDatabase.LRDataColumns.LLE_FILE, LocalRouteDatabase.ROUTES_DIR + "/" + mNow + ".lle")
            values.put(LocalRouteDatabase.LRDataColumns.ROUTE_FROM, ROUTE_FROM)
            values.put(LocalRouteDatabase.LRDataColumns.ROUTE_URL, mPageUrl)
            values.put(LocalRouteDatabase.LRDataColumns.DATE, mNow)
            val db = LocalRouteDatabase(this@DownloadXmlActivityBase)
            PrefUtils.savePrefRouteRowId(this@DownloadXmlActivityBase, db.insert(values))
            db.close()
            Toast.makeText(this@DownloadXmlActivityBase, "ルートをダウンロードしました", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
