/*
 * One Robolectric test walks the settings screen opened from the drawer. It checks that there are
 * eight preferences. It runs the backlight dialog twice, cancelling once and confirming once with
 * a new brightness, then cancels the water mode dialog and picks homeward in the route direction
 * dialog. It toggles the group preference, which starts and then stops a service in the companion
 * package, each with a toast. Finally it returns to MainActivity and checks the window brightness.
 * The helpers find preferences by key string and drain the main looper after every click.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * The companion app's service; the test compares it against the components of the started and
   * stopped service intents.
   */
  private static final ComponentName GROUP_SERVICE =
      new ComponentName("orz.kassy.andridersgroup", "orz.kassy.andridersgroup.GroupMainService");

  @Test
  public void preferencesOpenTheirDialogsDriveTheGroupServiceAndSetTheBrightness() {
    TestSupport.grantLocation();
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    Intent open = TestSupport.openFromDrawer(main.get(), R.id.nav_setting, SettingsActivity.class);
    // MainActivity is paused here and resumed at the end, as when another screen covers it and
    // later closes.
    main.pause();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, open).setup();
    SettingsActivity activity = settings.get();
    // The preference list holds eight rows; adding or removing a preference changes this count.
    assertEquals(8, fragment(activity).getListView().getAdapter().getItemCount());

    click(activity, R.string.pref_backlight);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(70, ((SeekBar) dialog.findViewById(R.id.seekbar_brightness)).getProgress());
    // Cancelling leaves the backlight off, both in the stored preference and in the checkbox.
    press(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(PrefUtils.loadPrefBacklight(activity));
    assertFalse(preference(activity, R.string.pref_backlight).isChecked());
    click(activity, R.string.pref_backlight);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((SeekBar) dialog.findViewById(R.id.seekbar_brightness)).setProgress(35);
    press(dialog, DialogInterface.BUTTON_POSITIVE);
    assertTrue(PrefUtils.loadPrefBacklight(activity));
    assertEquals(0.35f, PrefUtils.loadPrefBrightness(activity), 1e-6f);

    click(activity, R.string.pref_water_mode);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.water_mode_exp1), shadowOf(dialog).getTitle().toString());
    press(dialog, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(PrefUtils.loadPrefWaterMode(activity));

    click(activity, R.string.pref_outward_homeward);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.homeward_mode_exp1), shadowOf(dialog).getTitle().toString());
    // The outward radio button starts checked; choosing homeward and confirming turns the
    // preference on.
    assertTrue(((RadioButton) dialog.findViewById(R.id.radioOutward)).isChecked());
    ((RadioButton) dialog.findViewById(R.id.radioHomeward)).setChecked(true);
    press(dialog, DialogInterface.BUTTON_POSITIVE);
    assertTrue(PrefUtils.loadPrefOutwardHomeward(activity));
    assertTrue(preference(activity, R.string.pref_outward_homeward).isChecked());

    click(activity, R.string.pref_use_group);
    // getNextStartedService takes the started intent off the queue; the second click is checked
    // against the stopped queue instead.
    assertEquals(GROUP_SERVICE, shadowOf(app).getNextStartedService().getComponent());
    assertEquals("グループ機能を開始します", ShadowToast.getTextOfLatestToast());
    click(activity, R.string.pref_use_group);
    assertEquals(GROUP_SERVICE, shadowOf(app).getNextStoppedService().getComponent());
    assertEquals("グループ機能を停止します", ShadowToast.getTextOfLatestToast());

    settings.pause();
    main.resume();
    // On resume, MainActivity applies the stored 0.35 brightness to its window.
    assertEquals(0.35f, main.get().getWindow().getAttributes().screenBrightness, 1e-6f);
  }

  private static PreferenceFragmentCompat fragment(SettingsActivity activity) {
    // Idling first commits any pending fragment transaction before the lookup in the content
    // frame.
    idle();
    return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
  }

  private static TwoStatePreference preference(SettingsActivity activity, int key) {
    // findPreference is generic, so a key that is not a two-state preference throws
    // ClassCastException here.
    return fragment(activity).findPreference(activity.getString(key));
  }

  private static void click(SettingsActivity activity, int key) {
    // Idling afterwards lets dialogs and toasts posted by the click appear before
    // getLatestAlertDialog or getTextOfLatestToast reads them.
    preference(activity, key).performClick();
    idle();
  }

  private static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
