/*
 * Drives the saved-route list screen under Robolectric against a real LocalRouteDatabase and the
 * app's files directory. The main test seeds two route rows and opens the list through the main
 * screen's drawer. It then walks one screen through star toggling, the favourites spinner filter,
 * and the share, rename and delete row menu items. Last, a row tap picks a route and hands control
 * back to the paused main activity. Each step changes what the next row lookup finds, so the order
 * of steps matters. A second test counts rows against the review banner, and a third checks the
 * favourites query directly.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;


import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class LocalRouteListTest {
  /**
   * Shared by every helper, so the database, the preferences and the activities all see the same
   * files directory.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void listFavouriteFilterShareEditDeleteAndPick() throws Exception {
    TestSupport.grantLocation();
    // The routes directory must exist first, because neither Files.copy nor createNewFile creates
    // missing parent directories.
    new File(app.getFilesDir(), "routes").mkdirs();
    Files.copy(Paths.get("stubs/standin/web/data/gpx/1001.gpx"), new File(app.getFilesDir(), "routes/1001.gpx").toPath());
    // Three empty files are attached to the second route as its xml, lle and bmp files, so that
    // deleting the route can be checked to remove each of them.
    String[] files = {"routes/9.kml", "routes/9.lle", "routes/9.png"};
    for (String f : files) new File(app.getFilesDir(), f).createNewFile();
    // Inserted first, so it lands at list position 1 once the most recently added row is shown on
    // top.
    long tama = insert("多摩川", "routes/1001.gpx", 1, "https://ridewithgps.com/routes/1001", 1500000000000L);
    // Source value 2 must render as the second "from" label checked below.
    long shonan = insert("湘南", files[0], 2, "https://www.google.com/maps/d/viewer?mid=z", 0);
    // insert() sets only xml_file, so the lle and bmp columns are added by a separate update on
    // the same row id.
    ContentValues more = new ContentValues();
    more.put("lle_file", files[1]);
    more.put("bmp_file", files[2]);
    new LocalRouteDatabase(app).update(shonan, more);
    // Homeward is set to true so that the final pick can be shown to reset it to false.
    PrefUtils.savePrefOutwardHomeward(app, true);

    // The main activity is set up first so the list can be reached through its drawer, as a user
    // would reach it.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // The Intent that the drawer item fires is replayed into a separately built list activity.
    Intent open = TestSupport.openFromDrawer(main.get(), R.id.nav_local_route, LocalRouteListActivity.class);
    // Main stays paused while the list is on top, and is resumed only after the pick so that it
    // loads the chosen route at that point.
    main.pause();
    ActivityController<LocalRouteListActivity> screen = Robolectric.buildActivity(LocalRouteListActivity.class, open).setup();
    LocalRouteListActivity activity = screen.get();
    ListView list = activity.findViewById(R.id.listviewLocalRoute);

    View row = row(list, 1); // newest first
    assertEquals("多摩川", text(row, R.id.txtNameInList));
    // Both sides format with the JVM's default time zone, so the assertion holds in any zone.
    assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1500000000000L)),
        text(row, R.id.txtDateInList));
    // The four row texts are joined with spaces. The 55000 and 1234.6 values from insert() appear
    // as "55 km" and "1234 m", so the climb is shown without rounding up.
    assertEquals("ルートラボから 55 km 1234 m 2h30m", text(row, R.id.txtFromInList) + " "
        + text(row, R.id.txtRouteLength) + " " + text(row, R.id.txtRouteHeight) + " " + text(row, R.id.txtRouteTime));
    assertEquals("Googleマイマップから", text(row(list, 0), R.id.txtFromInList));

    // The star is written to the database at once, which is why the count is read through a fresh
    // LocalRouteDatabase rather than through the adapter.
    row.findViewById(R.id.imgRouteFavorite).performClick();
    assertEquals(1, new LocalRouteDatabase(app).queryStarOnly().getCount());
    Spinner spinner = activity.findViewById(R.id.toolbarSpinner);
    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // select (and lay out) as Android does
    // Position 1 of the toolbar spinner is the favourites filter, so only the starred route should
    // remain.
    spinner.setSelection(1);
    // Drains the selection callback and the list refresh before the rows are counted.
    idle();
    assertEquals(1, list.getAdapter().getCount());
    screen.pause().stop().restart().resume(); // back from another screen: still favourites only
    assertEquals(1, list.getAdapter().getCount());
    // Un-starring the only row shown under the filter leaves no starred rows at all.
    row(list, 0).findViewById(R.id.imgRouteFavorite).performClick();
    assertEquals(0, new LocalRouteDatabase(app).queryStarOnly().getCount());
    // Cleared so that the property does not carry over into later tests in the same JVM.
    System.clearProperty("robolectric.useRealSpinnerSelection");

    // The favourites filter is still selected here, so row 0 is the first route, as the expected
    // share text confirms.
    menu(activity, row(list, 0), R.id.action_localroute_share);
    // Sharing starts a chooser; the text is the wrapped Intent's EXTRA_TEXT, made of the title,
    // the route URL and a fixed suffix.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals("多摩川 https://ridewithgps.com/routes/1001 ルートラボビューワより",
        ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

    menu(activity, row(list, 0), R.id.action_localroute_edit);
    AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
    // The name field is the first child of the AppCompat dialog's custom panel, and it is
    // prefilled with the current title.
    EditText name = (EditText) ((ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    assertEquals("多摩川", name.getText().toString());
    name.setText("多摩川CR");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("多摩川CR", text(row(list, 1), R.id.txtNameInList)); // all routes again

    // Marks the second route as the chosen one, so the deletion can be shown to reset the
    // chosen-route preference to -1.
    PrefUtils.savePrefRouteRowId(app, shonan);
    // In the full list, row 0 is the second route; the confirmation dialog's positive button
    // performs the delete.
    menu(activity, row(list, 0), R.id.action_localroute_delete);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, list.getAdapter().getCount());
    // The file path is used as the assertion message, so a failure names the file that is left
    // behind.
    for (String f : files) assertFalse(f, new File(app.getFilesDir(), f).exists());
    assertEquals(-1L, PrefUtils.loadPrefRouteRowId(app));

    // performItemClick needs the adapter's id for the row, which is the remaining route's database
    // id.
    list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
    assertEquals(tama, PrefUtils.loadPrefRouteRowId(app));
    // Picking a route resets the direction to outward (false) and closes the list.
    assertFalse(PrefUtils.loadPrefOutwardHomeward(app));
    assertTrue(activity.isFinishing());
    // Resuming main and draining its looper lets it read the newly chosen row id, show the renamed
    // title and draw the route's lines.
    main.resume();
    idle();
    assertEquals("多摩川CR", ((TextView) main.get().findViewById(R.id.txtRouteTitle)).getText().toString());
    MainFragment fragment = (MainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    assertFalse(TestSupport.mapOf(fragment).getPolylines().isEmpty());
  }

  @Test
  public void reviewBannerShowsFromTwentyRoutesUntilAnswered() {
    // Nineteen rows, one short of the twenty that the banner needs; the dates 0 to 18 only keep
    // the rows distinct.
    for (int i = 0; i < 19; i++) insert("r", "routes/r.gpx", 1, "u", i);
    assertEquals(View.GONE, openList().findViewById(R.id.layout_review).getVisibility());

    insert("r", "routes/r.gpx", 1, "u", 19);
    LocalRouteListActivity activity = openList();
    View banner = activity.findViewById(R.id.layout_review);
    assertEquals(View.VISIBLE, banner.getVisibility());
    // The first pass answers with the negative button, and the banner must stay. The second
    // answers with the neutral button, after which the banner must be gone.
    for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
      assertEquals(View.VISIBLE, banner.getVisibility()); // "later" asks again
      activity.findViewById(R.id.btnReview).performClick();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
      idle();
    }
    assertEquals(View.GONE, banner.getVisibility()); // "never"
    // A newly opened list also hides the banner, so the answer is stored and does not belong only
    // to this screen.
    assertEquals(View.GONE, openList().findViewById(R.id.layout_review).getVisibility());
  }

  @Test
  public void favouritesQueryHoldsOnlyStarredRows() {
    // Row a stays starred, row b is starred and then unstarred, and row c is never touched, so the
    // query must exclude both a removed star and a missing one.
    long a = insert("a", "routes/a.gpx", 1, "u", 0);
    long b = insert("b", "routes/b.gpx", 1, "u", 0);
    insert("c", "routes/c.gpx", 1, "u", 0); // never starred: favorite is NULL
    LocalRouteDatabase db = new LocalRouteDatabase(app);
    db.enFav(a);
    db.enFav(b);
    db.unFav(b);
    Cursor c = db.queryStarOnly();
    assertTrue(c.getCount() == 1 && c.moveToFirst());
    // The single row returned must be a, identified by its _id column.
    assertEquals(a, c.getLong(c.getColumnIndex("_id")));
  }

  /**
   * Builds a route row with fixed totals of 55000 length and 1234.6 climb, and returns the new row
   * id that later checks compare against.
   */
  private long insert(String title, String xml, int from, String url, long date) {
    ContentValues v = new ContentValues();
    v.put("route_title", title);
    v.put("xml_file", xml);
    v.put("route_from", from);
    v.put("route_url", url);
    v.put("date", date);
    v.put("total_length", 55000.0);
    v.put("total_climb", 1234.6);
    return new LocalRouteDatabase(app).insert(v);
  }

  private static LocalRouteListActivity openList() {
    // Built without an Intent, since the review banner needs no drawer path.
    return Robolectric.buildActivity(LocalRouteListActivity.class).setup().get();
  }

  /** Taps the row's menu button, then the item of its popup menu. */
  private static void menu(LocalRouteListActivity activity, View row, int itemId) {
    View button = row.findViewById(R.id.btnRouteMenu);
    button.performClick();
    // The item carries no row, so the earlier button tap is what tells the activity which row is
    // meant. The PopupMenu only supplies a Menu to inflate the same resource into.
    Menu menu = new PopupMenu(activity, button).getMenu();
    activity.getMenuInflater().inflate(R.menu.localroute_item, menu);
    activity.onMenuItemClick(menu.findItem(itemId));
    idle();
  }

  /**
   * Drains the looper so pending refreshes are laid out, then turns the adapter position into a
   * child index, because ListView keeps children only for visible rows.
   */
  private static View row(ListView list, int position) {
    idle();
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Runs the tasks queued on the main looper that are due now, such as those posted by clicks and
   * adapter changes.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
