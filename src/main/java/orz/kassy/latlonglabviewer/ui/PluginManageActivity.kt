/*
 * Shows the plugin management screen by setting its layout, with no other behavior.
 */
package orz.kassy.latlonglabviewer.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import orz.kassy.latlonglabviewer.R

class PluginManageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin_manage)
    }
}
