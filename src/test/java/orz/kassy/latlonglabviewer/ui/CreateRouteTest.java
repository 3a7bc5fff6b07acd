/*
 * Drives the route-creation screen end to end under Robolectric. Each test opens the screen from
 * the main screen's drawer, fills destination rows by typing names or fixing map points, asks for
 * a route, and then checks the drawn polyline, the toasts, the buttons and what gets saved. open()
 * must run first, because it sets controller, activity and map, which every other helper reads.
 * Route requests are awaited through the OK/NG layout becoming visible, and drawn points are
 * matched to places within 2 m.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;
import com.google.android.material.navigation.NavigationView;
import com.kotlin.trivialdrive.billingrepo.localdb.GoldStatus;
import com.kotlin.trivialdrive.viewmodels.BillingViewModel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import orz.kassy.latlonglabviewer.EleDownloadService;
import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class CreateRouteTest {
  /**
   * Fixed coordinates that the drawn points are matched against; POINT is the spot fixed from the
   * map rather than typed.
   */
  private static final LatLng TOKYO = new LatLng(35.681236, 139.767125);
  private static final LatLng KAMAKURA = new LatLng(35.319025, 139.550479);
  private static final LatLng ENOSHIMA = new LatLng(35.299300, 139.480400);
  private static final LatLng ODAWARA = new LatLng(35.256400, 139.155200);
  private static final LatLng POINT = new LatLng(35.31, 139.49);
  /**
   * Toast text the tests wait for after a place name that cannot be resolved, both from the search
   * dialog and from a route request.
   */
  private static final String NOT_FOUND = "申し訳ありませんが、うまく地点を探せませんでした... 地点名を変えて再度検索してみてください...";

  /**
   * main is built for each test in setUp, paused and stopped by open(), and later restarted to see
   * what it shows; controller, activity and map are only set by open().
   */
  private ActivityController<MainActivity> main;
  private ActivityController<CreateRouteActivity> controller;
  private CreateRouteActivity activity;
  private GoogleMap map;

  @Before
  public void setUp() {
    // Both calls come before MainActivity is built, since setup() runs it through onCreate to
    // onResume.
    TestSupport.startWebServices();
    TestSupport.grantLocation();
    main = Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void typedNamesAndAMapPointGiveADrawnRouteWithItsLength() {
    open();
    enterTokyoKamakuraAndAPoint();
    // Row 2 was filled from the map, so it shows the fixed label instead of a name; its marker
    // sits where the camera was moved.
    assertEquals("地図上のポイント", row(2).getText().toString());
    assertEquals("目的地2", map.getMarkers().get(0).getTitle()); // at the map centre
    assertEquals(POINT, map.getMarkers().get(0).getPosition());

    requestRoute();
    List<LatLng> drawn = drawn(map);
    // at() returning 0 means the line starts at Tokyo; Kamakura must come later and the last point
    // must be the map point, giving the order start, typed waypoint, map point.
    assertEquals(0, at(drawn, TOKYO));
    assertTrue(at(drawn, KAMAKURA) > 0);
    assertTrue(near(drawn.get(drawn.size() - 1), POINT));
    // The expected text is rebuilt from the drawn points, in km to one decimal; for example, 51234
    // m gives "51.2".
    assertEquals(String.format("ルート全長は%.1fkmです", SphericalUtil.computeLength(drawn) / 1000),
        ShadowToast.getTextOfLatestToast());
    // While the OK/NG layout is shown, the create button stays hidden.
    assertEquals(View.GONE, activity.findViewById(R.id.fabCreateRoute).getVisibility());
  }

  @Test
  public void okSavesTheRouteAndMainShowsItAndFetchesElevations() throws Exception {
    open();
    enterNames("東京駅", "鎌倉駅");
    requestRoute();
    // The point count of the created route, compared later with what the main screen draws.
    int points = drawn(map).size();
    activity.findViewById(R.id.fabCreateRouteOk).performClick();
    // Confirming a title in the dialog saves the route and finishes the activity.
    answerDialog("鎌倉へ");
    assertTrue(activity.isFinishing());

    // The saved row's id is read back from preferences.
    long id = PrefUtils.loadPrefRouteRowId(activity);
    Cursor row = new LocalRouteDatabase(activity).query(id);
    assertTrue(row.moveToFirst());
    assertEquals("鎌倉へ", row.getString(row.getColumnIndex("route_title")));
    // 4 is the route_from value checked for a created route.
    assertEquals(4, row.getInt(row.getColumnIndex("route_from")));
    // total_length is checked against the straight distance between the two requested places,
    // within 5 m, rather than against the length along the drawn line.
    assertEquals(SphericalUtil.computeDistanceBetween(TOKYO, KAMAKURA),
        row.getDouble(row.getColumnIndex("total_length")), 5);
    String ll = row.getString(row.getColumnIndex("xml_file"));
    // Both file names are relative to filesDir and must name non-empty files.
    assertTrue(ll.endsWith(".ll") && new File(activity.getFilesDir(), ll).length() > 0);
    String png = row.getString(row.getColumnIndex("bmp_file"));
    assertTrue(png.endsWith(".png") && new File(activity.getFilesDir(), png).length() > 0);
    row.close();

    // A real EleDownloadService is created and its binder is registered, so that a bind from the
    // resumed main screen reaches it.
    EleDownloadService service = Robolectric.buildService(EleDownloadService.class).create().get();
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(activity, EleDownloadService.class), service.onBind(null));
    // The route screen is torn down before main resumes, as when the user returns to it.
    controller.pause().stop().destroy();
    main.restart().resume();
    assertEquals("鎌倉へ", ((TextView) main.get().findViewById(R.id.txtRouteTitle)).getText().toString());
    GoogleMap mainMap = TestSupport.mapOf(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
    assertEquals(points + 1, drawn(mainMap).size()); // out and back share the turning point
    // Resuming main starts the elevation download for the saved route; the intent carries the row
    // id under intent_ex_id.
    Intent elevations = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(EleDownloadService.class.getName(), elevations.getComponent().getClassName());
    assertEquals(id, elevations.getLongExtra("intent_ex_id", 0));
  }

  @Test
  public void ngKeepsEntriesAndDeleteResetsAMapPointOrRemovesATextRow() {
    open();
    enterTokyoKamakuraAndAPoint();
    requestRoute();
    // NG removes the polyline and swaps the OK/NG layout back for the create button, while the
    // typed rows stay.
    activity.findViewById(R.id.fabCreateRouteNg).performClick();
    assertTrue(map.getPolylines().isEmpty());
    assertEquals(View.GONE, activity.findViewById(R.id.layoutDownloadAction).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.fabCreateRoute).getVisibility());
    assertEquals("鎌倉駅", row(1).getText().toString());

    rowButton(1, R.id.btnDestinationDelete).performClick(); // text row: removed
    // Advances the main looper by 500 ms of fake time, so delayed work posted by the delete runs
    // before the rows are counted.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // Four rows became three, and the former row 2 moved up to position 1.
    assertEquals(3, recycler().getAdapter().getItemCount());
    assertEquals("地図上のポイント", row(1).getText().toString());
    rowButton(1, R.id.btnDestinationDelete).performClick(); // map point: back to an empty text row
    assertEquals("", row(1).getText().toString());
    // isEnabled confirms the reset row accepts typing again.
    assertTrue(row(1).isEnabled());
  }

  @Test
  public void deletingAMapPointInAScrolledListResetsItsOwnRow() {
    open();
    // The screen starts with two rows; three additions give five (positions 0 to 4), scrolling as
    // they go so the early rows leave the screen and view holders are reused. The delete must then
    // act on its own row's position.
    for (int add = 2; add <= 5; add++) {
      recycler().scrollToPosition(add); // the first rows scroll out of sight
      if (add < 5) addRow();
    }
    mapPoint(4, POINT);
    rowButton(4, R.id.btnDestinationDelete).performClick();
    assertEquals("", row(4).getText().toString());
    // Deleting the map point also removes its marker.
    assertTrue(row(4).isEnabled() && map.getMarkers().isEmpty());
  }

  @Test
  public void placeSearchAndCurrentPlaceMoveTheCamera() {
    open();
    // The search and current-place buttons are used after row 0's map button has been pressed.
    rowButton(0, R.id.btnDestinationMap).performClick();
    activity.findViewById(R.id.fabSearchDestination).performClick();
    answerDialog("江の島");
    // The found place moves the camera asynchronously; zoom 15 marks that the move has happened.
    TestSupport.waitFor(() -> map.getCameraPosition().zoom == 15f);
    assertEquals(ENOSHIMA, map.getCameraPosition().target);
    activity.findViewById(R.id.fabSearchDestination).performClick();
    answerDialog("どこでもない村");
    TestSupport.waitFor(() -> NOT_FOUND.equals(ShadowToast.getTextOfLatestToast()));

    // The last known GPS fix is set on the shadow LocationManager; the current-place button
    // centres the camera on it synchronously, so the check needs no wait.
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(35.0);
    here.setLongitude(139.0);
    shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    activity.findViewById(R.id.fabSearchCurrent).performClick();
    assertEquals(new LatLng(35.0, 139.0), map.getCameraPosition().target);
  }

  @Test
  public void unpaidUsersGetOneTrialRouteThenOnlyWhenPaid() {
    open();
    enterNames("東京駅", "鎌倉駅");
    activity.findViewById(R.id.fabCreateRoute).performClick();
    // With no purchase, the first request shows the paid-feature notice together with the
    // remaining trial count, and still draws the route.
    assertEquals("ルート作成は有料機能になります...\n試用回数はあと1回です", ShadowToast.getTextOfLatestToast());
    TestSupport.waitFor(() -> !map.getPolylines().isEmpty());
    // After destroy, the trial counter stored in preferences reads 0.
    controller.pause().stop().destroy();
    assertEquals(0, PrefUtils.loadPrefTrialCreate(activity));

    main.restart().resume();
    open();
    enterNames("東京駅", "鎌倉駅");
    activity.findViewById(R.id.fabCreateRoute).performClick();
    assertEquals("ルート作成は有料機能になります...", ShadowToast.getTextOfLatestToast()); // no request

    ((MutableLiveData<GoldStatus>) ViewModelProviders.of(activity).get(BillingViewModel.class)
        .getGoldStatusLiveData()).setValue(new GoldStatus(true));
    // Once the gold status in the billing view model's live data is set to true, the request goes
    // through and requestRoute's wait ends.
    requestRoute();
  }

  @Test
  public void anUnknownPlaceRestoresTheCreateButtonAndKeepsTheTrial() {
    open();
    enterNames("東京駅", "どこでもない村");
    activity.findViewById(R.id.fabCreateRoute).performClick();
    TestSupport.waitFor(() -> NOT_FOUND.equals(ShadowToast.getTextOfLatestToast()));
    // The failed lookup brings the create button back and draws nothing.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.fabCreateRoute).getVisibility());
    assertTrue(map.getPolylines().isEmpty());
    controller.pause();
    // Read after pause, the trial counter is still 1, since no route was made.
    assertEquals(1, PrefUtils.loadPrefTrialCreate(activity));
  }

  @Test
  public void requestRulesMapPointStartWaypointsInOrderAndLengthOverAllSteps() {
    open();
    // Here the start is a map point; rows 1 to 3 are typed, with two rows added to make four.
    mapPoint(0, POINT);
    type(1, "鎌倉駅");
    addRow();
    addRow();
    type(2, "江の島");
    type(3, "小田原駅");
    requestRoute();
    List<LatLng> drawn = drawn(map);
    assertEquals(0, at(drawn, POINT));
    assertTrue(0 < at(drawn, KAMAKURA) && at(drawn, KAMAKURA) < at(drawn, ENOSHIMA));
    assertTrue(at(drawn, ENOSHIMA) < at(drawn, ODAWARA));
    assertTrue(near(drawn.get(drawn.size() - 1), ODAWARA));
    // The expected length is the sum of straight legs between consecutive places, not the length
    // of the drawn polyline.
    double legs = SphericalUtil.computeDistanceBetween(POINT, KAMAKURA)
        + SphericalUtil.computeDistanceBetween(KAMAKURA, ENOSHIMA)
        + SphericalUtil.computeDistanceBetween(ENOSHIMA, ODAWARA);
    assertEquals(String.format("ルート全長は%.1fkmです", legs / 1000), ShadowToast.getTextOfLatestToast());
  }

  /**
   * Opens the route screen through its drawer item, checks that the intent targets
   * CreateRouteActivity, and builds the activity from that same intent. main is paused and stopped
   * first, as when it goes to the background.
   */
  private void open() {
    NavigationView nav = main.get().findViewById(R.id.nav_view);
    nav.getMenu().performIdentifierAction(R.id.nav_create_route, 0);
    Intent started = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(CreateRouteActivity.class.getName(), started.getComponent().getClassName());
    main.pause().stop();
    controller = Robolectric.buildActivity(CreateRouteActivity.class, started).setup();
    activity = controller.get();
    map = TestSupport.mapOf((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map));
  }

  /**
   * Rows 0 and 1 get names, and a third row is fixed from the map at POINT.
   */
  private void enterTokyoKamakuraAndAPoint() {
    enterNames("東京駅", "鎌倉駅");
    addRow();
    mapPoint(2, POINT);
  }

  private void enterNames(String start, String destination) {
    type(0, start);
    type(1, destination);
  }

  /**
   * A new row is added with the add button of the current last row.
   */
  private void addRow() {
    rowButton(recycler().getAdapter().getItemCount() - 1, R.id.btnAddDestinationList).performClick();
  }

  private void type(int position, String text) {
    EditText edit = row(position);
    assertTrue(edit.requestFocus()); // the watcher is attached on focus
    edit.setText(text);
  }

  /**
   * Puts the row in map mode, centres the camera on the point, then confirms, so the fixed point
   * is the camera target.
   */
  private void mapPoint(int position, LatLng point) {
    rowButton(position, R.id.btnDestinationMap).performClick();
    map.moveCamera(CameraUpdateFactory.newLatLng(point));
    activity.findViewById(R.id.fabFixDestination).performClick();
  }

  /**
   * Fills the text field of the latest alert dialog, confirms it, then idles the main looper so
   * posted work runs.
   */
  private static void answerDialog(String text) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Requests a route and waits until the OK/NG layout becomes visible.
   */
  private void requestRoute() {
    activity.findViewById(R.id.fabCreateRoute).performClick();
    TestSupport.waitFor(() -> activity.findViewById(R.id.layoutDownloadAction).getVisibility() == View.VISIBLE);
  }

  /**
   * Concatenates the points of all polylines in the order the map returns them.
   */
  private static List<LatLng> drawn(GoogleMap map) {
    List<LatLng> points = new ArrayList<>();
    for (Polyline line : map.getPolylines()) points.addAll(line.getPoints());
    return points;
  }

  /** The first drawn point within 2 m of p (the polyline encoding rounds to 1e-5 degrees), or -1. */
  private static int at(List<LatLng> drawn, LatLng p) {
    for (int i = 0; i < drawn.size(); i++) if (near(drawn.get(i), p)) return i;
    return -1;
  }

  private static boolean near(LatLng a, LatLng b) {
    return SphericalUtil.computeDistanceBetween(a, b) < 2;
  }

  /**
   * Idles the main looper first, so pending adapter changes are laid out before views are looked
   * up.
   */
  private RecyclerView recycler() {
    shadowOf(Looper.getMainLooper()).idle();
    return activity.findViewById(R.id.recyclerCreateRoute);
  }

  private EditText row(int position) {
    return (EditText) rowButton(position, R.id.editDestination);
  }

  /**
   * findViewHolderForAdapterPosition only finds rows that are laid out, so callers scroll where
   * the row could be off screen.
   */
  private View rowButton(int position, int id) {
    return recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
  }
}
