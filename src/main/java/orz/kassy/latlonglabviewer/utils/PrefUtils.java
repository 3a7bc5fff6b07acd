/*
 * Reads and writes the app's settings in the default SharedPreferences for the given Context,
 * through one static load/save pair per setting. Most keys are looked up from string resources on
 * every call. The brightness, route row id and trial counter keys are the string constants
 * declared here. Each loader passes its own default, which is returned while the key has never
 * been saved. Every saver writes with apply(), so the new value is visible to the next load at
 * once but reaches disk later, and no write failure is reported.
 */
package orz.kassy.latlonglabviewer.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import orz.kassy.latlonglabviewer.R;

/**
 * Stateless holder of static helpers; each call fetches the shared preferences again, so nothing
 * is cached here between calls.
 */
public class PrefUtils {
    /**
     * Private key used only by the brightness pair below, stored as a float, unlike the boolean
     * settings.
     */
    private static final String PREF_BRIGHTNESS = "pref_brightness";
    public static final String PREF_ROUTE_XML_FILE = "pref_route_xml_file";
    public static final String PREF_ROUTE_LLE_FILE = "pref_route_lle_file";
    public static final String PREF_ROUTE_ROW_ID = "pref_route_row_id";
    public static final String PREF_ROUTE_TITLE = "pref_route_title";
    public static final String PREF_ROUTE_FROM = "pref_route_from";
    /**
     * Key for an int counter; its stored text is kept exactly as written, since changing it would
     * orphan values already saved under it.
     */
    public static final String PREF_TRIAL_CONVENI = "pref_fcmvet";
    public static final String PREF_TRIAL_CREATE = "pref_gcvjie";
    public static final String PREF_BACKLIGHT = "pref_backlight";

    /**
     * Defaults to true, so a fresh install reads as a first-time user until
     * savePrefFirstUser(context, false) is called.
     */
    public static boolean loadPrefFirstUser(Context context) {
        // The key is the text of a string resource, so renaming or translating that resource
        // changes the key and the stored value is no longer found.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_first_user), true);
    }

    public static void savePrefFirstUser(Context context, boolean value) {
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously;
        // use commit() instead if a synchronous result is needed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_first_user), value).apply();
    }

    /**
     * A second, independent first-use flag with its own resource key and the same true default, so
     * clearing one does not clear the other.
     */
    public static boolean loadPrefFirstUser2(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_first_user2), true);
    }

    public static void savePrefFirstUser2(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_first_user2), value).apply();
    }

    public static long loadPrefGpsLoggerId(Context context) {
        // Returns -1 when no id has been saved, so callers can treat -1 as "no logger id yet".
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getResources().getString(R.string.pref_gps_logger_id), -1);
    }

    public static void savePrefGpsLoggerId(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getResources().getString(R.string.pref_gps_logger_id), value).apply();
    }

    public static boolean loadPrefCheckPointTutorialNever(Context context) {
        // Defaults to false, meaning the tutorial is shown until the user opts out and true is
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_check_tutorial_never), false);
    }

    public static void savePrefCheckPointTutorialNever(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_check_tutorial_never), value).apply();
    }

    public static boolean loadPrefRotateMap2(Context context) {
        // Unlike most flags here this one defaults to true, so map rotation reads as on when the
        // key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_rotate_map2), true);
    }

    public static boolean loadPrefWaterMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_water_mode), false);
    }

    public static void savePrefWaterMode(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_water_mode), value).apply();
    }

    public static boolean loadPrefDoneReview(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_done_review), false);
    }

    public static void savePrefDoneReview(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_done_review), value).apply();
    }

    public static boolean loadPrefCustomAgent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_custom_agent), false);
    }

    public static void savePrefCustomAgent(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_custom_agent), value).apply();
    }

    public static boolean loadPrefGroupMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_use_group), false);
    }

    public static boolean loadPrefBacklight(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_backlight), false);
    }

    public static void savePrefBacklight(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_backlight), value).apply();
    }

    public static float loadPrefBrightness(Context context) {
        // Reads the literal key, not a resource, with 0.7f as the default; a value stored under
        // this key with another type would make getFloat throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(PREF_BRIGHTNESS, 0.7f);
    }

    public static void savePrefBrightness(Context context, float value) {
        // The value must be saved with putFloat to match getFloat in the loader; nothing here
        // limits it to a range.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(PREF_BRIGHTNESS, value).apply();
    }

    public static boolean loadPrefEleGraph(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_height_graph), true);
    }

    public static void savePrefEleGraph(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_height_graph), value).apply();
    }

    public static void savePrefRouteRowId(Context context, long val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_ROUTE_ROW_ID, val).apply();
    }

    public static long loadPrefRouteRowId(Context context) {
        // Returns -1 when no route row has been saved, so -1 means "no route selected".
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_ROUTE_ROW_ID, -1);
    }

    public static void savePrefTrialConveni(Context context, int val) {
        // Stored as an int, so the loader must keep using getInt for this key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_TRIAL_CONVENI, val).apply();
    }

    public static int loadPrefTrialConveni(Context context) {
        // Defaults to 3 when nothing has been saved yet; e.g. a fresh install reads 3 until
        // savePrefTrialConveni stores another value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_TRIAL_CONVENI, 3);
    }

    public static void savePrefTrialCreate(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_TRIAL_CREATE, val).apply();
    }

    public static int loadPrefTrialCreate(Context context) {
        // Defaults to 1 when nothing has been saved, independently of the other counter.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_TRIAL_CREATE, 1);
    }

    public static void savePrefOutwardHomeward(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_outward_homeward), value).apply();
    }

    public static boolean loadPrefOutwardHomeward(Context context) {
        // Defaults to false until a value is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_outward_homeward), false);
    }

    public static void savePrefAceInstalled(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_ace_installed), value).apply();
    }

    public static boolean loadPrefAceInstalled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_ace_installed), false);
    }

    public static void savePrefAndridersGroupInstalled(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_andriders_group_installed), value).apply();
    }

    public static boolean loadPrefAndridersGroupInstalled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_andriders_group_installed), false);
    }

    public static void savePrefUseCycleComputer(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_use_cycle_computer), value).apply();
    }

    public static boolean loadPrefUseCycleComputer(Context context) {
        // Defaults to false, so the setting reads as off until savePrefUseCycleComputer(context,
        // true) is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_use_cycle_computer), false);
    }
}
