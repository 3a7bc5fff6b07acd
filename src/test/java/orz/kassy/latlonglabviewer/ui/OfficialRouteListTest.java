/*
 * Drives the official route list under Robolectric: it starts TestSupport's web services, opens
 * the list from MainActivity's drawer, waits for four rows and the first row's thumbnail, then
 * changes the sort spinner and clicks rows. It checks the row order before and after the sort. It
 * checks that clicking a RideWithGPS route starts nothing and keeps the screen open. It checks
 * that clicking a My Maps route starts DownloadGoogleMyMapsActivity with that route's viewer URL
 * and finishes the list.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OfficialRouteListTest {

  @Test
  public void listsRoutesSortsThemAndOpensAMyMapsRoute() {
    TestSupport.startWebServices();
    TestSupport.grantLocation();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The list activity is built from the intent the drawer produced, so it gets the same data and
    // extras a real drawer tap would give it.
    Intent open = TestSupport.openFromDrawer(main, R.id.nav_official_route, OfficialRouteListActivity.class);
    OfficialRouteListActivity activity = Robolectric.buildActivity(OfficialRouteListActivity.class, open).setup().get();
    ListView list = activity.findViewById(R.id.officialRouteGridView);
    // Rows load asynchronously, so this polls until the adapter is set and all four rows are laid
    // out; assertRow relies on getChildAt having those rows.
    TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 4);
    assertEquals(View.GONE, activity.findViewById(R.id.progressOfficialRoute).getVisibility());
    // In the default order the 2016/05/01 route is first and the 2016/10/09 route is last.
    assertRow(list, 0, "湘南海岸 江の島〜大磯 往復", "2016/05/01");
    assertRow(list, 3, "多摩川サイクリングロード 二子玉川〜羽田", "2016/10/09");
    // Thumbnails arrive after the text, so they need a wait of their own.
    TestSupport.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewInOfficialGrid)).getDrawable() != null);

    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the real spinner reports its row view
    try {
      ((Spinner) activity.findViewById(R.id.officialRouteSpinner)).setSelection(1);
      // Idling runs the posted selection callback, so the list is re-sorted before the rows are
      // read.
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      // Clearing the property in finally keeps it from leaking into later tests, even if
      // setSelection throws.
      System.clearProperty("robolectric.useRealSpinnerSelection");
    }
    // Spinner entry 1 puts the newest route first: 2016/10/09, then 2016/08/20.
    assertRow(list, 0, "多摩川サイクリングロード 二子玉川〜羽田", "2016/10/09");
    assertRow(list, 1, "京都 鴨川さんぽライド", "2016/08/20");

    list.performItemClick(list.getChildAt(0), 0, 0); // a RideWithGPS route: not opened here
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(activity.isFinishing());
    // After the sort, position 1 holds the Kyoto route, which is a My Maps route.
    list.performItemClick(list.getChildAt(1), 1, 1);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertNotNull(started);
    assertEquals(DownloadGoogleMyMapsActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://www.google.com/maps/d/viewer?mid=zKamogawa03", started.getDataString());
    // The list hands off to the download screen and closes itself.
    assertTrue(activity.isFinishing());
  }

  /**
   * Positions are visible child indices, so this only matches adapter positions while every row
   * fits on screen, as with the four rows here.
   */
  private static void assertRow(ListView list, int position, String title, String date) {
    View row = list.getChildAt(position);
    assertEquals(title, ((TextView) row.findViewById(R.id.txtNameInOfficialGrid)).getText().toString());
    assertEquals(date, ((TextView) row.findViewById(R.id.txtDateInOfficialGrid)).getText().toString());
  }
}
