/*
 * Hosts the settings screen and reacts to some preference changes while it is in the foreground.
 * onCreate puts a preference fragment over the whole content area and gets the analytics tracker.
 * onResume sends a screen view and registers a change listener, and onPause removes it again. When
 * one of four keys changes, the listener does one of two things: it opens a confirmation dialog
 * for the water mode, backlight or outward/homeward setting, or it starts or stops a service for
 * the group setting. The dialogs save their result through PrefUtils. Where a cancel or choice
 * changes a value, they rebuild the fragment so the shown preferences match the stored ones.
 */
package orz.kassy.latlonglabviewer.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.preference.PreferenceFragmentCompat

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import orz.kassy.latlonglabviewer.AnalyticsApplication
import orz.kassy.latlonglabviewer.R
import orz.kassy.latlonglabviewer.utils.PrefUtils

/**
 * ユーザの設定を編集するActivity
 * 設定はSharedPreferenceに保存される
 */
class SettingsActivity : AppCompatActivity() {

    //used by Google Analytics
    private var mTracker: Tracker? = null

    private var mBacklightCheck: CheckBoxPreference? = null
    private var backlightCheckSkip: Boolean = false

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * lambda passed inline could be collected and stop getting changes. Each branch reads the new
     * value through PrefUtils, and the dialogs open only when a setting was turned on, so turning
     * one off needs no confirmation.
     */
    private val myListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        if (key == getString(R.string.pref_water_mode)) {
            if (PrefUtils.loadPrefWaterMode(this)) {
                showWaterModeDialog()
            }
        } else if (key == getString(R.string.pref_use_group)) {
            if (PrefUtils.loadPrefGroupMode(this)) {
                // The service is named by explicit package and class name, so it lives in a
                // separately installed app; the same kind of intent is built for starting and for
                // stopping.
                val i = Intent()
                i.setClassName("orz.kassy.andridersgroup",
                               "orz.kassy.andridersgroup.GroupMainService")
                startService(i)
                Toast.makeText(this, "グループ機能を開始します", Toast.LENGTH_LONG).show()
            } else {
                val i = Intent()
                i.setClassName("orz.kassy.andridersgroup",
                               "orz.kassy.andridersgroup.GroupMainService")
                stopService(i)
                Toast.makeText(this, "グループ機能を停止します", Toast.LENGTH_LONG).show()
            }

        } else if (key == getString(R.string.pref_backlight)) {
            if (PrefUtils.loadPrefBacklight(this)) {
                showBrightnessDialog()
            }
        } else if (key == getString(R.string.pref_outward_homeward)) {
            if (PrefUtils.loadPrefOutwardHomeward(this)) {
                showHomewardDialog()
            }
        }
    }

    /**
     * Activity生成時の処理
     * 設定項目はフラグメントを使って表現する
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.container)

        //生でFragmentを貼ることにする
        supportFragmentManager.beginTransaction().replace(android.R.id.content,
                SettingsFragment()).commit()

        //get tracker(Google Analytics)
        mTracker = (application as AnalyticsApplication).defaultTracker
    }

    override fun onResume() {
        super.onResume()
        //Googleアナリティクス
        mTracker!!.setScreenName("SettingsActivity")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Registered here and removed in onPause, so preference writes made while this screen is
        // hidden open no dialogs here.
        pref.registerOnSharedPreferenceChangeListener(this.myListener)

        backlightCheckSkip = false
    }

    override fun onPause() {
        super.onPause()

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        pref.unregisterOnSharedPreferenceChangeListener(this.myListener)
    }

    private fun showBrightnessDialog() {
        val factory = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.dialog_brightness, null)
        val seekBar = view.findViewById<AppCompatSeekBar>(R.id.seekbar_brightness)
        seekBar.isEnabled = true
        val brightness = PrefUtils.loadPrefBrightness(this)
        // The stored brightness is scaled by 100 for the bar; for example 0.755 gives progress 75,
        // and OK saves 75 / 100 = 0.75, so a round trip truncates to hundredths.
        seekBar.progress = (brightness * 100).toInt()
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage("案内画面のバックライト輝度")
        dialog.setCancelable(true)
        dialog.setView(view)
        dialog.setPositiveButton("OK") { dialog, which ->
            Log.w("SettingActivity", "seekbar : " + seekBar.progress)
            // OK writes the backlight flag true again together with the chosen level.
            PrefUtils.savePrefBacklight(this, true)
            PrefUtils.savePrefBrightness(this, (seekBar.progress / 100.0f))
        }
        dialog.setNegativeButton("Cancel") { dialog, which ->
            PrefUtils.savePrefBacklight(this, false)
            //単にプリファレンスを更新しただけだとこっちがまだOnなままなのでフラグメントを更新してしまう
            supportFragmentManager.beginTransaction().replace(android.R.id.content,
                    SettingsFragment()).commit()
        }
        dialog.show()
    }

    private fun showWaterModeDialog() {
        val factory = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.dialog_water_mode, null)

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.water_mode_exp1))
        dialog.setView(view)
        dialog.setPositiveButton("OK") { dialog, which ->
        }
        // Cancel undoes the switch that opened this dialog and rebuilds the fragment so its
        // checkbox shows the stored false; OK leaves the mode on.
        dialog.setNegativeButton("Cancel") { dialog, which ->
            PrefUtils.savePrefWaterMode(this, false)
            supportFragmentManager.beginTransaction().replace(android.R.id.content,
                    SettingsFragment()).commit()
        }
        dialog.show()
    }

    private fun showHomewardDialog() {
        val factory = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.dialog_homeward_mode, null)

        // The preference is read after it has already changed, so its negation is taken as the
        // value before the toggle; when opened from the listener the new value is true, so before
        // is false, the Outward radio starts checked and Cancel writes false back.
        val before = !PrefUtils.loadPrefOutwardHomeward(this)

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.homeward_mode_exp1))
        dialog.setView(view)
        val radioOutward = view.findViewById<RadioButton>(R.id.radioOutward)
        val radioHomeward = view.findViewById<RadioButton>(R.id.radioHomeward)
        Log.w("SettingActivity", "homeward before : " + before)
        if (before) {
            radioHomeward.isChecked = true
        } else {
            radioOutward.isChecked = true
        }
        // Whichever radio is checked is stored, and both branches rebuild the fragment because the
        // choice can differ from what the preference screen shows.
        dialog.setPositiveButton("OK") { dialog, which ->
            if (radioHomeward.isChecked) {
                Log.w("SettingActivity", "homeward after : " + true)
                PrefUtils.savePrefOutwardHomeward(this, true)
                supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        SettingsFragment()).commit()
            } else {
                Log.w("SettingActivity", "homeward after : " + false)
                PrefUtils.savePrefOutwardHomeward(this, false)
                supportFragmentManager.beginTransaction().replace(android.R.id.content,
                        SettingsFragment()).commit()
            }
        }
        dialog.setNegativeButton("Cancel") { dialog, which ->
            PrefUtils.savePrefOutwardHomeward(this, before)
            supportFragmentManager.beginTransaction().replace(android.R.id.content,
                    SettingsFragment()).commit()
        }
        dialog.show()
    }

    /**
     * 設定画面をインフレーションする
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Loads the base preference set and, on API 19 and later, appends the items from a second
         * resource to the same screen.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Load pref set
            setPreferencesFromResource(R.xml.preferences, rootKey)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                addPreferencesFromResource(R.xml.preferences_v19)
            }
        }
    }

    companion object {

        private val TAG = "SettingActivity"
    }
}
