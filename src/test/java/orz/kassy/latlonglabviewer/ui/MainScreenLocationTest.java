/*
 * Feeds simulated GPS fixes into the main activity while a generated out-and-back GPX route is
 * chosen. It checks the work that depends on the current location: the position marker, the
 * remaining distance, the switch to the homeward leg, the chase button, the GPS log file,
 * group-rider broadcasts, and the convenience-store search with its trial count. The @Before
 * method writes the route file and stores its row id as the chosen route. start() builds the
 * activity, and each fix() hands a location to the shadow LocationManager, then drains the main
 * looper so the activity has reacted before any assertion. Expected distances are recomputed here
 * from the same point list.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.kotlin.trivialdrive.billingrepo.localdb.GoldStatus;
import com.kotlin.trivialdrive.viewmodels.BillingViewModel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.utils.ImageCache;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

/** Main screen jobs that rest on the current location (issue 5), on an out-and-back GPX route. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLocationTest {
  private static final double STEP = 1.0 / 512; // about 180 m of longitude, exact as a float
  private static final double BACK_LAT = 35 + 1.0 / 2048; // homeward leg about 54 m north
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The 21 points in route order: indices 0 to 10 are outward and 11 to 20 homeward. Tests pass
   * these indices to fix() and restFrom().
   */
  private final List<LatLng> route = new ArrayList<>();
  private ActivityController<MainActivity> controller;
  /**
   * Elapsed-realtime clock for the simulated fixes; it is advanced for each location so every fix
   * is newer than the one before.
   */
  private long nanos;

  /** Outward 0..10 east along lat 35 (10 = turning point), homeward 11..20 back a little north. */
  @Before
  public void chooseOutAndBackRoute() throws Exception {
    // Eleven outward points, STEP apart in longitude, along latitude 35.
    for (int i = 0; i <= 10; i++) route.add(new LatLng(35, 139 + i * STEP));
    // Runs back west from 139 + 9·STEP down to 139 on BACK_LAT, so point 11 lies north of point 9
    // and point 20 lies north of point 0.
    for (int j = 1; j <= 10; j++) route.add(new LatLng(BACK_LAT, 139 + (10 - j) * STEP));
    StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx><trk><trkseg>\n");
    // Each point's elevation is 10 + i, one metre higher than the point before.
    for (int i = 0; i < route.size(); i++) {
      gpx.append("<trkpt lat=\"").append(route.get(i).latitude).append("\" lon=\"")
          .append(route.get(i).longitude).append("\"><ele>").append(10 + i).append("</ele></trkpt>\n");
    }
    File dir = new File(app.getFilesDir(), "routes");
    dir.mkdirs();
    Files.write(new File(dir, "outback.gpx").toPath(),
        gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8));
    ContentValues row = new ContentValues();
    row.put("route_title", "往復");
    row.put("xml_file", "routes/outback.gpx");
    // Source 6 is the value that MainScreenRouteTest also uses for GPX rows; the URL is left
    // empty.
    row.put("route_from", 6);
    row.put("route_url", "");
    row.put("date", System.currentTimeMillis());
    // The inserted row id becomes the chosen route, which the activity loads when it starts.
    PrefUtils.savePrefRouteRowId(app, new LocalRouteDatabase(app).insert(row));
  }

  @Test
  public void fixesMoveCurrentMarkerAndRemainingDistanceAndTurningPointSetsHomeward() {
    TestSupport.grantLocation();
    MainActivity activity = start();
    GoogleMap map = TestSupport.mapOf(fragment(activity));

    // The first fix creates the single current-position marker.
    fix(route.get(1));
    Marker me = marker(map, "現在地です");
    assertEquals(R.drawable.current_point, me.getIcon().getResourceId());
    assertEquals(route.get(1), me.getPosition());
    // The remaining distance counts from the matched point to the end with one decimal:
    // restFrom(1) adds segments 1→2 through 19→20.
    assertEquals(km(restFrom(1)), text(activity, R.id.txtRestDistanceSingle));
    assertFalse(PrefUtils.loadPrefOutwardHomeward(app));

    fix(route.get(10)); // the turning point
    // The same Marker object is moved, not replaced.
    assertSame(me, marker(map, "現在地です"));
    assertEquals(route.get(10), me.getPosition());
    assertEquals(km(restFrom(10)), text(activity, R.id.txtRestDistanceSingle));
    // Reaching the turning point stores the homeward direction.
    assertTrue(PrefUtils.loadPrefOutwardHomeward(app));
  }

  @Test
  public void nearestPointNearTheTurningPointKeepsToTheLegOfTheDirection() {
    TestSupport.grantLocation();
    MainActivity activity = start();
    // 5 m south of homeward point 11, about 49 m from outward point 9
    LatLng nearReturn = SphericalUtil.computeOffset(route.get(11), 5, 180);

    fix(nearReturn); // outward: a later point wins only when more than 120 m closer
    // Point 11 is about 44 m closer than point 9 (5 m against 49 m), which is short of the 120 m
    // margin. So the count starts at point 9, and the direction stays outward.
    assertEquals(km(restFrom(9)), text(activity, R.id.txtRestDistanceSingle));
    assertFalse(PrefUtils.loadPrefOutwardHomeward(app));

    // With homeward stored first, the same fix now matches point 11.
    PrefUtils.savePrefOutwardHomeward(app, true);
    fix(nearReturn); // homeward: the return leg wins
    assertEquals(km(restFrom(11)), text(activity, R.id.txtRestDistanceSingle));
  }

  @Test
  public void chaserCyclesNeutralChaseTiltNeutralFollowingTheLastLocation() {
    PrefUtils.savePrefEleGraph(app, false); // no graph offset: the camera goes to the fix itself
    TestSupport.grantLocation();
    MainActivity activity = start();
    GoogleMap map = TestSupport.mapOf(fragment(activity));
    View chaser = activity.findViewById(R.id.fabCurPointChaser);
    // No fix has arrived in this test yet, so the first press centres on this last known location.
    shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(route.get(2)));

    chaser.performClick(); // neutral -> chase
    assertEquals(R.drawable.btn_location_fixed, icon(chaser));
    assertEquals(app.getString(R.string.start_tracking), ShadowToast.getTextOfLatestToast());
    assertEquals(route.get(2), map.getCameraPosition().target);
    // While chasing, each new fix recentres the camera on itself.
    fix(route.get(4));
    assertEquals(route.get(4), map.getCameraPosition().target);

    chaser.performClick(); // chase -> tilt (rotate_map2 is on by default)
    assertEquals(R.drawable.btn_location_direction, icon(chaser));
    // Tilt mode sets zoom 16 and turns the camera to the route heading; the outward leg runs east,
    // so the bearing must be 90 within 1 degree.
    assertEquals(16f, map.getCameraPosition().zoom, 0f);
    assertEquals(90, map.getCameraPosition().bearing, 1); // heading along the route, east

    // Going back to neutral shows the end toast and resets the bearing to 0.
    chaser.performClick(); // tilt -> neutral
    assertEquals(R.drawable.btn_location_nonfixed, icon(chaser));
    assertEquals(app.getString(R.string.end_curchase), ShadowToast.getTextOfLatestToast());
    assertEquals(0f, map.getCameraPosition().bearing, 0f);

    // commit() writes at once, so the next press already sees rotation turned off.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.pref_rotate_map2), false).commit();
    chaser.performClick();
    assertEquals(R.drawable.btn_location_fixed, icon(chaser));
    chaser.performClick(); // chase -> neutral without tilt
    assertEquals(R.drawable.btn_location_nonfixed, icon(chaser));
    assertEquals(app.getString(R.string.end_curchase), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void gpsLogAppendsEveryThirdFixAcrossPauses() throws Exception {
    // A stored logger id makes the logging notice visible and names the file gpslog/12345.log.
    PrefUtils.savePrefGpsLoggerId(app, 12345);
    new File(app.getFilesDir(), "gpslog").mkdirs(); // made by GpsLoggerActivity
    TestSupport.grantLocation();
    MainActivity activity = start();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.txtGpsLoggingInfo).getVisibility());

    // Fixes 1 to 4 come before the pause and 5 to 7 after it. Every third fix is written and the
    // count carries over the pause, so the two lines are points 3 and 6.
    for (int i = 1; i <= 4; i++) fix(route.get(i));
    controller.pause(); // the writer is closed here
    controller.resume();
    // Lets the resumed location updates register before the next fixes are simulated.
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 5; i <= 7; i++) fix(route.get(i));
    // The second pause closes the writer, so both lines are on disk before the file is read.
    controller.pause();

    List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "gpslog/12345.log").toPath());
    assertEquals(2, lines.size());
    // Each line is a run of digits followed by the latitude and longitude as Java prints the
    // doubles.
    assertTrue(lines.get(0), lines.get(0).matches("\\d+," + route.get(3).latitude + "," + route.get(3).longitude));
    assertTrue(lines.get(1), lines.get(1).matches("\\d+," + route.get(6).latitude + "," + route.get(6).longitude));
  }

  @Test
  public void groupRidersGetFixesAndHelpAndMembersBecomeMarkers() {
    // The installed flag and the use-group setting are both set before start, and the help button
    // shows only with them.
    PrefUtils.savePrefAndridersGroupInstalled(app, true);
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.pref_use_group), true).commit();
    PrefUtils.savePrefEleGraph(app, false);
    TestSupport.startWebServices(); // serves the member photo
    TestSupport.grantLocation();
    MainActivity activity = start();
    GoogleMap map = TestSupport.mapOf(fragment(activity));
    View help = activity.findViewById(R.id.btnHelp);
    assertEquals(View.VISIBLE, help.getVisibility());

    // Fix 1 comes before help is pressed and fixes 2 to 5 after it. The messages read cycling,
    // help, help, help, cycling, so a press keeps help on for three fixes.
    fix(route.get(1));
    help.performClick();
    for (int i = 2; i <= 5; i++) fix(route.get(i));
    // Only the app's own location broadcasts are kept for the check.
    List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "orz.kassy.latlonglabviewer.location".equals(i.getAction())).collect(Collectors.toList());
    assertEquals(List.of("cycling", "help", "help", "help", "cycling"),
        sent.stream().map(i -> i.getStringExtra("message")).collect(Collectors.toList()));
    // The fifth broadcast carries the fix at point 5.
    assertEquals(route.get(5).longitude, sent.get(4).getDoubleExtra("longitude", 0), 0);

    String photo = "https://photos.example.com/taro.png";
    rider(photo, 35.01, 139.01, "cycling"); // a sender without the permission is not heard
    assertEquals(0, markers(map, "太郎さんの位置").size());
    shadowOf(app).grantPermissions("orz.kassy.latlonglabviewer.permission.RIDER_INFO"); // as the group app
    app.sendBroadcast(new Intent("orz.kassy.andridersgroup.SEND_RIDER_INFO")); // no extras: ignored
    shadowOf(Looper.getMainLooper()).idle();
    rider(photo, 35.01, 139.01, "cycling");
    // The first report that is heard creates one marker, titled with the member's name.
    Marker member = marker(map, "太郎さんの位置");
    assertEquals(R.drawable.member_point1, member.getIcon().getResourceId());
    // Waits until the photo is in ImageCache, so the later info window can show it.
    TestSupport.waitFor(() -> ImageCache.getImage(photo) != null);
    // A second report with the same uid moves the existing marker.
    rider(photo, 35.02, 139.02, "cycling");
    assertEquals(new LatLng(35.02, 139.02), member.getPosition());

    // A help message centres the camera on the member and opens its info window, which shows the
    // name and the photo.
    rider(photo, 35.03, 139.03, "help");
    assertEquals(new LatLng(35.03, 139.03), map.getCameraPosition().target);
    assertTrue(member.isInfoWindowShown());
    View info = member.getInfoWindowView();
    assertEquals("太郎\nさんがHelpを出しています", ((TextView) info.findViewById(R.id.info_title)).getText().toString());
    assertNotNull(((ImageView) info.findViewById(R.id.info_image)).getDrawable());

    // Turning the group flag off before the pauses; the test passes only if this
    // pause–resume–pause sequence raises nothing.
    PrefUtils.savePrefAndridersGroupInstalled(app, false);
    controller.pause().resume().pause(); // the receiver is unregistered only once
  }

  @Test
  public void convenienceSearchMarksStoresAroundTheCentreAndFailedFetchSaysSo() throws Exception {
    TestSupport.startWebServices();
    TestSupport.grantLocation();
    MainActivity activity = start();
    GoogleMap map = TestSupport.mapOf(fragment(activity));
    // No fix is given, so the search is made around this camera target.
    LatLng centre = map.getCameraPosition().target;

    searchConvenience(activity);
    List<Marker> stores = markers(map, "コンビニ");
    // Five stores come back, each within 1000 m of the centre and each with the store pin.
    assertEquals(5, stores.size());
    assertEquals("5件のコンビニが見つかりました", ShadowToast.getTextOfLatestToast());
    for (Marker store : stores) {
      assertTrue(SphericalUtil.computeDistanceBetween(centre, store.getPosition()) < 1000);
      assertEquals(R.drawable.pin_store, store.getIcon().getResourceId());
    }

    // The port property is pointed at a port that was just bound and closed, so the search's
    // connection fails. The old value is restored in finally so that later tests still reach the
    // server.
    String port = System.getProperty("standin.web.port");
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("standin.web.port", String.valueOf(closed.getLocalPort()));
    }
    try {
      searchConvenience(activity);
    } finally {
      System.setProperty("standin.web.port", port);
    }
    assertEquals("うまく探せませんでした...", ShadowToast.getTextOfLatestToast());
    // A failed search leaves the five earlier markers in place.
    assertEquals(5, markers(map, "コンビニ").size());
  }

  @Test
  public void convenienceTrialsAreKeptAcrossPausesThenOnlyPaidUsersSearch() {
    TestSupport.startWebServices();
    TestSupport.grantLocation();
    MainActivity activity = start();
    searchConvenience(activity);
    // Three trials are allowed. The toast quotes the count before this search uses one, while the
    // stored count drops to 2, with 3 read as the default when nothing is stored.
    assertTrue(ShadowToast.showedToast("コンビニ検索は有料機能になります...\n試用回数はあと3回です"));
    controller.pause().stop().destroy();
    assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(PrefUtils.PREF_TRIAL_CONVENI, 3));

    activity = start();
    GoogleMap map = TestSupport.mapOf(fragment(activity));
    searchConvenience(activity);
    assertTrue(ShadowToast.showedToast("コンビニ検索は有料機能になります...\n試用回数はあと2回です"));
    searchConvenience(activity);
    // The new activity's map holds the markers from the second and third searches: 2 × 5 = 10.
    assertEquals(10, markers(map, "コンビニ").size());

    searchConvenience(activity); // no trials left
    assertEquals("コンビニ検索は有料機能になります...", ShadowToast.getTextOfLatestToast());
    // A refused search adds no markers.
    assertEquals(10, markers(map, "コンビニ").size());

    ((MutableLiveData<GoldStatus>) ViewModelProviders.of(fragment(activity)).get(BillingViewModel.class)
        .getGoldStatusLiveData()).setValue(new GoldStatus(true));
    searchConvenience(activity);
    assertEquals(15, markers(map, "コンビニ").size());
  }

  @Test
  public void gpsOffDeniedPermissionAndMissingLastLocationAreHandled() {
    // GPS is disabled before start so the activity shows its GPS-off dialog.
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    MainActivity activity = start();
    Dialog gps = ShadowDialog.getLatestDialog();
    assertEquals("GPSが有効になっていません。", ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
    shadowOf(activity).clearNextStartedActivities(); // the permission request
    ((androidx.appcompat.app.AlertDialog) gps).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog's positive button opens the location source settings.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    // The activity also asked for location permissions. Both requested permissions are denied,
    // which brings a toast and finishes the activity.
    var request = shadowOf(activity).getLastRequestedPermission();
    assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals("許可いただけない場合、本アプリは使用できません。", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());

    TestSupport.grantLocation();
    activity = start();
    // With permission granted but no fix yet, the chase button only reports that no location is
    // available.
    activity.findViewById(R.id.fabCurPointChaser).performClick(); // no fix yet
    assertTrue(ShadowToast.showedToast("現在地を取得できません"));
    TestSupport.startWebServices();
    searchConvenience(activity); // tracking without a fix: around the map centre
    assertEquals("5件のコンビニが見つかりました", ShadowToast.getTextOfLatestToast());
  }

  // ---- helpers ----

  private MainActivity start() {
    // Kept in the field so that tests can pause, resume or destroy the same activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle(); // GoogleApiClient connects, location updates start
    return controller.get();
  }

  private static Fragment fragment(MainActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
  }

  private LocationManager locationManager() {
    return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  }

  private Location location(LatLng p) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(p.latitude);
    l.setLongitude(p.longitude);
    // Accuracy of 5 m, wall-clock time of now, and elapsed time taken from the nanos field.
    l.setAccuracy(5);
    l.setTime(System.currentTimeMillis());
    nanos += 10_000_000_000L; // later than the 3 s interval the app asks for
    l.setElapsedRealtimeNanos(nanos);
    return l;
  }

  private void fix(LatLng p) {
    // The shadow delivers the location to the activity's registered listeners, and the drain runs
    // whatever work they post.
    shadowOf(locationManager()).simulateLocation(location(p));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void rider(String photo, double lat, double lng, String message) {
    // Always the same uid "u1" and name, so repeated reports update one member.
    Intent info = new Intent("orz.kassy.andridersgroup.SEND_RIDER_INFO")
        .putExtra("uid", "u1").putExtra("name", "太郎").putExtra("photo_url", photo)
        .putExtra("lat", lat).putExtra("lng", lng).putExtra("message", message);
    app.sendBroadcast(info);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void searchConvenience(MainActivity activity) {
    View button = activity.findViewById(R.id.fabSearchConvenience);
    button.performClick();
    // The search, whether it succeeds or fails, is over once the button is enabled again and the
    // progress view is hidden.
    TestSupport.waitFor(() -> button.isEnabled()
        && activity.findViewById(R.id.prgSearchConvenience).getVisibility() == View.GONE);
  }

  private static List<Marker> markers(GoogleMap map, String title) {
    // Matches titles exactly and ignores markers without a title.
    return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).collect(Collectors.toList());
  }

  private static Marker marker(GoogleMap map, String title) {
    List<Marker> found = markers(map, title);
    // Exactly one match is required; the helper fails otherwise.
    assertEquals(1, found.size());
    return found.get(0);
  }

  private static int icon(View view) {
    // The resource id that the view's background drawable was created from.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Sums the great-circle segment lengths from the given index to the last point, in km;
   * restFrom(10) covers segment 10→11 plus the nine homeward segments, and restFrom(20) is 0.
   */
  private double restFrom(int point) {
    double metres = 0;
    for (int i = point; i < route.size() - 1; i++) {
      metres += SphericalUtil.computeDistanceBetween(route.get(i), route.get(i + 1));
    }
    return metres / 1000;
  }

  private static String km(double km) {
    // One decimal, formatted in the JVM's default locale.
    return String.format("%.1f", km);
  }
}
