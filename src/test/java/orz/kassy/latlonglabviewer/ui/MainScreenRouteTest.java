/*
 * Starts the main activity with a chosen route row and checks what it draws from the route's
 * files. That covers the map lines and start and goal markers, the elevation graph and the totals
 * written back to the row, and the elevations fetched through EleDownloadService for routes that
 * lack them. It also covers spot markers, the graph drag that measures a section, the
 * reverse-route command, water mode, and clearing the chosen route. setUp starts the local web
 * services and grants location before every test. Each test writes or copies its route files into
 * the files directory and stores the row id as the chosen route before start() builds the
 * activity. The service tests bind a Robolectric-built EleDownloadService and run onStartCommand
 * by hand with the Intent the activity started.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import orz.kassy.latlonglabviewer.LatLngEle;
import orz.kassy.latlonglabviewer.LatLngName;
import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.ui.part.GraphView;
import orz.kassy.latlonglabviewer.utils.AppUtils;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

/** Issue 4: the main screen shows the chosen route, its elevations and graph, reverse route, water mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRouteTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.startWebServices();
    TestSupport.grantLocation();
    // The target directory for every copied or written route file.
    new File(app.getFilesDir(), "routes").mkdirs();
  }

  @Test
  public void gpxRouteIsDrawnWithGraphAndTotalsOnRow() throws Exception {
    long id = gpxRow("多摩川CR", null, null);
    MainActivity a = start().get();
    GoogleMap map = TestSupport.mapOf(fragment(a));

    assertEquals("多摩川CR", ((TextView) a.findViewById(R.id.txtRouteTitle)).getText().toString());
    assertEquals(2, map.getPolylines().size()); // outward dark, homeward light
    // Start and goal are the only markers when the row has no spot file.
    assertEquals(2, map.getMarkers().size());
    assertEquals("スタート地点", map.getMarkers().get(0).getTitle());
    assertEquals("ゴール地点", map.getMarkers().get(1).getTitle());
    assertEquals(View.GONE, a.findViewById(R.id.txtBlankGraph).getVisibility());
    // The graph holds one entry per GPX point.
    assertEquals(48, ((GraphView) a.findViewById(R.id.graphView)).getLatLngEleList().size());
    // Length and climb are stored on the route row once the route has been loaded.
    assertTrue(Double.parseDouble(TestSupport.routeColumn(id, "total_length")) > 10000);
    assertTrue(Double.parseDouble(TestSupport.routeColumn(id, "total_climb")) > 0);
  }

  @Test
  public void kmlAndCreatedRoutesGetElevationsFromService() throws Exception {
    // KML of 130 points, no .lle yet: two batches (100 + 30) are asked for.
    assertTrue(AppUtils.writeFileFromUrl(app, "routes/1.kml",
        "https://mapsengine.google.com/map/kml?mid=zHakoneHillclimb02&forcekml=1"));
    // The .lle file named here does not exist yet, which is what makes the activity ask the
    // service for elevations.
    long kml = TestSupport.insertRoute("箱根", "routes/1.kml", "routes/1.lle", 2, null, null);
    showWithEleService(kml, "routes/1.lle", 130);

    // A created route: an .ll file of LatLngEle without elevations.
    ArrayList<LatLngEle> ll = new ArrayList<>();
    // Five points with elevation 0, stepping 0.004 in latitude and 0.003 in longitude.
    for (int i = 0; i < 5; i++) ll.add(new LatLngEle(35.30 + i * 0.004, 139.10 + i * 0.003, 0));
    AppUtils.saveLatLngEleList(app, "routes/2.ll", ll);
    long created = TestSupport.insertRoute("作成ルート", "routes/2.ll", "routes/2.lle", 4, null, null);
    showWithEleService(created, "routes/2.lle", 5);
  }

  @Test
  public void elevationReplyThatFailsReportsFailureToast() throws Exception {
    ArrayList<LatLngEle> ll = new ArrayList<>();
    for (int i = 0; i < 3; i++) ll.add(new LatLngEle(35.30 + i * 0.004, 139.10, 0));
    AppUtils.saveLatLngEleList(app, "routes/3.ll", ll);
    PrefUtils.savePrefRouteRowId(app, TestSupport.insertRoute("作成ルート", "routes/3.ll", "routes/3.lle", 4, null, null));
    EleDownloadService service = Robolectric.buildService(EleDownloadService.class).create().get();
    // Registering the binder makes the activity's bind reach this same service instance.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, EleDownloadService.class), service.onBind(new Intent()));
    MainActivity a = start().get();
    // Keeps the Intent that the activity started, so the service can be run with it by hand.
    Intent started = shadowOf(app).getNextStartedService();

    // Points the port property at a closed port for the duration of this run only, and restores it
    // in finally.
    String port = System.getProperty("standin.web.port");
    try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
      System.setProperty("standin.web.port", String.valueOf(closed.getLocalPort()));
    }
    try { // no reply: nothing to parse
      service.onStartCommand(started, 0, 1);
      TestSupport.waitFor(() -> "申し訳ありません、高度取得でエラーが発生しました...".equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      System.setProperty("standin.web.port", port);
    }
    // After the failure, the graph stays blank.
    assertEquals(View.VISIBLE, a.findViewById(R.id.txtBlankGraph).getVisibility());
  }

  private void showWithEleService(long id, String lle, int points) throws Exception {
    // Android's part: the service the app starts and binds.
    EleDownloadService service = Robolectric.buildService(EleDownloadService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, EleDownloadService.class), service.onBind(new Intent()));
    PrefUtils.savePrefRouteRowId(app, id);
    MainActivity a = start().get();
    GoogleMap map = TestSupport.mapOf(fragment(a));
    View blank = a.findViewById(R.id.txtBlankGraph);
    // The lines are drawn before any elevations arrive, and the graph stays blank until they come.
    assertEquals(2, map.getPolylines().size());
    assertEquals(View.VISIBLE, blank.getVisibility());

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(EleDownloadService.class.getName(), started.getComponent().getClassName());
    // Here the map is ready before onResume, so startMapDrawing runs twice and starts it twice too;
    // one start is delivered.
    while (shadowOf(app).getNextStartedService() != null) continue;
    service.onStartCommand(started, 0, 1);
    // The blank view hides once the elevations have been saved and handed to the graph.
    TestSupport.waitFor(() -> blank.getVisibility() == View.GONE);

    // One elevation per route point: 130 for the KML and 5 for the created route.
    assertEquals(points, AppUtils.openLleFile(app, lle).size());
    assertEquals(points, ((GraphView) a.findViewById(R.id.graphView)).getLatLngEleList().size());
    String climb = TestSupport.routeColumn(id, "total_climb");
    assertTrue(Double.parseDouble(climb) > 0);
    // Started again before it is destroyed: the stored climb is still this route's alone.
    service.onStartCommand(started, 0, 2);
    // The service's notifications clearing marks the second run as finished.
    TestSupport.waitFor(() -> shadowOf(notifications()).size() == 0);
    assertEquals(climb, TestSupport.routeColumn(id, "total_climb"));
  }

  @Test
  public void spotsBecomeMarkersWithAidIcon() throws Exception {
    ArrayList<LatLngName> spots = new ArrayList<>(Arrays.asList(
        new LatLngName(35.60, 139.64, "AS1"), new LatLngName(35.58, 139.66, "第2エイド"),
        new LatLngName(35.57, 139.68, "展望台")));
    // Writes the spot list as the route's .spot file, which gpxRow then attaches to the row.
    AppUtils.writeToFile(app, "routes/1.spot", spots);
    gpxRow("多摩川CR", "routes/1.spot", null);
    GoogleMap map = TestSupport.mapOf(fragment(start().get()));

    List<String> seen = new ArrayList<>();
    for (Marker m : map.getMarkers()) {
      // Start and goal markers carry no LatLngName tag and are skipped.
      if (!(m.getTag() instanceof LatLngName)) continue;
      int icon = m.getTitle().equals("展望台") ? R.drawable.pin_information : R.drawable.pin_aid;
      assertEquals(m.getTitle(), icon, m.getIcon().getResourceId());
      seen.add(m.getTitle());
    }
    // The map holds the spots in the same order as the file.
    assertEquals(Arrays.asList("AS1", "第2エイド", "展望台"), seen);
  }

  @Test
  public void elevationGraphTogglesAndDragReportsRange() throws Exception {
    gpxRow("多摩川CR", null, null);
    MainActivity a = start().get();
    GoogleMap map = TestSupport.mapOf(fragment(a));
    View graphLayout = a.findViewById(R.id.rlGraphView);
    NavigationView right = a.findViewById(R.id.nav_view2);

    // The right drawer's elevation item toggles the graph: the first use hides it and stores
    // false, the second shows it again.
    right.getMenu().performIdentifierAction(R.id.nav_view_elevation, 0);
    assertEquals(View.GONE, graphLayout.getVisibility());
    assertFalse(PrefUtils.loadPrefEleGraph(a));
    right.getMenu().performIdentifierAction(R.id.nav_view_elevation, 0);
    assertEquals(View.VISIBLE, graphLayout.getVisibility());
    assertTrue(PrefUtils.loadPrefEleGraph(a));

    // Lets the graph that is shown again get laid out with a size before the drag.
    shadowOf(Looper.getMainLooper()).idle();
    GraphView graph = a.findViewById(R.id.graphView);
    int w = graph.getWidth(), h = graph.getHeight();
    assertTrue(w > 0 && h > 0);
    // Drags from 20% to 60% of the graph's width.
    drag(graph, w * 0.2f, w * 0.6f);

    // The selected section is the last polyline added, 12 wide.
    Polyline range = map.getPolylines().get(map.getPolylines().size() - 1);
    assertEquals(12f, range.getWidth(), 0f);
    assertTrue(range.getPoints().size() > 5);
    // The toast gives the section's length with one decimal plus a gradient, and the length must
    // equal the highlighted points' computeLength in km.
    Matcher m = Pattern.compile("この区間の距離は(\\d+\\.\\d)km, 勾配は-?\\d+\\.\\d%です")
        .matcher(ShadowToast.getTextOfLatestToast());
    assertTrue(ShadowToast.getTextOfLatestToast(), m.matches());
    assertEquals(String.format("%.1f", SphericalUtil.computeLength(range.getPoints()) / 1000), m.group(1));
  }

  @Test
  public void dragAcrossTwoPointsReportsTheirDistanceAndGradient() throws Exception {
    // Two points 0.001 degree of latitude apart, about 111 m, with elevations 10 and 20.
    Files.write(new File(app.getFilesDir(), "routes/2.gpx").toPath(), ("<gpx><trk><trkseg>"
        + "<trkpt lat=\"35.0\" lon=\"139.0\"><ele>10</ele></trkpt>"
        + "<trkpt lat=\"35.001\" lon=\"139.0\"><ele>20</ele></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));
    // Row with no .lle file and source 6.
    PrefUtils.savePrefRouteRowId(app, TestSupport.insertRoute("坂", "routes/2.gpx", null, 6, null, null));
    MainActivity a = start().get();
    GraphView graph = a.findViewById(R.id.graphView);
    // Dragging from x = 1 to the width minus 1 covers both points.
    drag(graph, 1, graph.getWidth() - 1);
    double metres = SphericalUtil.computeDistanceBetween(new LatLng(35.0, 139.0), new LatLng(35.001, 139.0));
    // Gradient is the rise over the distance: 10 × 100 / about 111 m ≈ 9.0%, and the distance is
    // about 0.1 km.
    assertEquals(String.format("この区間の距離は%.1fkm, 勾配は%.1f%%です", metres / 1000, 10 * 100 / metres),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reverseRouteMakesNewGpxRow() throws Exception {
    // A three-byte file serves as the route's image, so the reversed row can be checked to have
    // its own image file.
    Files.write(new File(app.getFilesDir(), "routes/1.png").toPath(), new byte[] {1, 2, 3});
    long id = gpxRow("多摩川CR", null, "routes/1.png");
    MainActivity a = start().get();
    TestSupport.mapOf(fragment(a));

    ((NavigationView) a.findViewById(R.id.nav_view)).getMenu()
        .performIdentifierAction(R.id.nav_create_reverse, 0);
    // The reverse command asks for confirmation first; the positive button accepts it.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Moves the looper clock two seconds on, so delayed tasks posted by the command run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

    // The new row becomes the chosen route, so its id differs from the original one.
    long reverse = PrefUtils.loadPrefRouteRowId(a);
    assertNotEquals(id, reverse);
    assertEquals("復路ルートを作成しました", ShadowToast.getTextOfLatestToast());
    assertEquals("(復路)多摩川CR", TestSupport.routeColumn(reverse, "route_title"));
    assertEquals("5", TestSupport.routeColumn(reverse, "route_from"));
    assertTrue(new File(app.getFilesDir(), TestSupport.routeColumn(reverse, "bmp_file")).isFile());
    // The reversed GPX has as many points as the source, with latitudes in reverse order within
    // 1e-5.
    List<Double> back = lats(new File(app.getFilesDir(), TestSupport.routeColumn(reverse, "xml_file")));
    List<Double> there = lats(new File(app.getFilesDir(), "routes/1001.gpx"));
    Collections.reverse(there);
    assertEquals(there.size(), back.size());
    for (int i = 0; i < back.size(); i++) assertEquals(there.get(i), back.get(i), 1e-5);
  }

  @Test
  public void waterModeLocksAndEndsByVolumeKeysOrIntent() throws Exception {
    PrefUtils.savePrefWaterMode(app, true);
    ActivityController<MainActivity> c = start();
    MainActivity a = c.get();
    assertWaterMode(a, true);
    // Volume up and then volume down on key-down end water mode before any key is released.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    assertWaterMode(a, false);
    // The key-up events follow, so no key is left down for the next part.
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));

    // Turning the preference back on and resuming brings water mode back with its notification.
    PrefUtils.savePrefWaterMode(app, true);
    c.pause().resume();
    assertWaterMode(a, true);
    Notification n = shadowOf(notifications()).getAllNotifications().get(0);
    // The notification's first action carries an Intent; delivering it as a new intent ends water
    // mode.
    c.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
    assertWaterMode(a, false);
  }

  private void assertWaterMode(MainActivity a, boolean on) {
    // Checks four signs together: the preference, the start drawer locked closed or unlocked, the
    // cover view shown or gone, and one notification or none.
    DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
    assertEquals(on, PrefUtils.loadPrefWaterMode(a));
    assertEquals(on ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED,
        drawer.getDrawerLockMode(GravityCompat.START));
    assertEquals(on ? View.VISIBLE : View.GONE, a.findViewById(R.id.viewWaterProof).getVisibility());
    assertEquals(on ? 1 : 0, shadowOf(notifications()).size());
  }

  @Test
  public void routeNoLongerChosenShowsAppNameAndEmptyMap() throws Exception {
    gpxRow("多摩川CR", null, null);
    ActivityController<MainActivity> c = start();
    MainActivity a = c.get();
    GoogleMap map = TestSupport.mapOf(fragment(a));
    assertEquals(2, map.getPolylines().size());

    // -1 means no route is chosen; after pause and resume, the title, lines, markers and graph
    // data are all cleared.
    PrefUtils.savePrefRouteRowId(a, -1);
    c.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(a.getString(R.string.string_app_name),
        ((TextView) a.findViewById(R.id.txtRouteTitle)).getText().toString());
    assertEquals(0, map.getPolylines().size());
    assertEquals(0, map.getMarkers().size());
    assertEquals(View.VISIBLE, a.findViewById(R.id.txtBlankGraph).getVisibility());
    assertNull(((GraphView) a.findViewById(R.id.graphView)).getLatLngEleList());
  }

  // ---- helpers ----

  private ActivityController<MainActivity> start() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // Drains the map and route drawing that were posted during setup.
    shadowOf(Looper.getMainLooper()).idle();
    return c;
  }

  private static androidx.fragment.app.Fragment fragment(MainActivity a) {
    return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  /** Drags a finger across the graph from x1 to x2, then draws it once, as after the finger lifts. */
  private static void drag(GraphView graph, float x1, float x2) {
    int w = graph.getWidth(), h = graph.getHeight();
    long t = SystemClock.uptimeMillis();
    // All three events share the down time t, are 50 ms apart, and sit at half the height, so only
    // x changes.
    graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, h / 2f, 0));
    graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x2, h / 2f, 0));
    graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, h / 2f, 0));
    // The bitmap matches the graph's size, so drawing runs the graph's onDraw at full size.
    graph.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
  }

  private NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The stand-in's 48-point GPX (RideWithGPS id 1001) as a chosen route row. */
  private long gpxRow(String title, String spot, String bmp) throws Exception {
    // Files.copy fails if the target already exists, so gpxRow can run at most once per test.
    Files.copy(new File("stubs/standin/web/data/gpx/1001.gpx").toPath(),
        new File(app.getFilesDir(), "routes/1001.gpx").toPath());
    // Source 6 with the given spot and bmp files and no .lle file.
    long id = TestSupport.insertRoute(title, "routes/1001.gpx", null, 6, spot, bmp);
    PrefUtils.savePrefRouteRowId(app, id);
    return id;
  }

  /**
   * Collects each trkpt's lat attribute in file order; the pattern expects lat to be the first
   * attribute.
   */
  private static List<Double> lats(File gpx) throws Exception {
    List<Double> lats = new ArrayList<>();
    Matcher m = Pattern.compile("<trkpt lat=\"([-0-9.]+)\"").matcher(new String(Files.readAllBytes(gpx.toPath())));
    while (m.find()) lats.add(Double.parseDouble(m.group(1)));
    return lats;
  }
}
