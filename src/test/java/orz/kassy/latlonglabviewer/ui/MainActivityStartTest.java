/*
 * Starts the main activity as a fresh install with location granted and checks its first-run
 * state. That state covers window brightness taken from the system setting, the map's first zoom,
 * the app name as the title, and the two-step hint overlay. It also checks that each of four
 * buttons opens its drawer, left or right.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

  @Test
  public void freshInstallShowsMapTitleFirstHintAndOpensBothDrawers() {
    TestSupport.grantLocation();
    // System brightness runs from 0 to 255, so 102 / 255 = 0.4 is the value expected on the
    // window.
    Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.System.SCREEN_BRIGHTNESS, 102);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // backlight preference off: the system brightness, on the window's 0..1 scale
    assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);

    Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    GoogleMap map = TestSupport.mapOf(fragment);
    // Zoom 4 is the camera before any route or fix is shown.
    assertEquals(4f, map.getCameraPosition().zoom, 0f);
    assertEquals(activity.getString(R.string.string_app_name),
        ((TextView) activity.findViewById(R.id.txtRouteTitle)).getText().toString());

    View hint1 = activity.findViewById(R.id.ftuView1);
    View hint2 = activity.findViewById(R.id.ftuView2);
    assertEquals(View.VISIBLE, hint1.getVisibility());
    assertEquals(View.GONE, hint2.getVisibility());
    // Tapping the first hint shows the second one and records that the user is no longer new.
    hint1.performClick();
    assertEquals(View.GONE, hint1.getVisibility());
    assertEquals(View.VISIBLE, hint2.getVisibility());
    assertFalse(PrefUtils.loadPrefFirstUser(activity));

    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    // Each pair is a button id and the drawer edge it must open: two buttons for the start drawer
    // and two for the end drawer.
    int[][] buttons = {
        {R.id.btnHalfBurger, GravityCompat.START}, {R.id.btnHalfBurger0, GravityCompat.START},
        {R.id.btnHalfBurgerRight, GravityCompat.END}, {R.id.btnHalfBurgerRight0, GravityCompat.END}};
    for (int[] button : buttons) {
      // Both drawers are closed without animation, so each button starts from the same state.
      drawer.closeDrawer(GravityCompat.START, false);
      drawer.closeDrawer(GravityCompat.END, false);
      activity.findViewById(button[0]).performClick();
      for (int i = 0; i < 20; i++) { // let the drawer's slide run, frame by frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // computeScroll steps the drawer's slide; 20 steps of 50 ms give it one second of looper
        // time to finish.
        drawer.computeScroll();
      }
      assertTrue(drawer.isDrawerOpen(button[1]));
    }
  }
}
