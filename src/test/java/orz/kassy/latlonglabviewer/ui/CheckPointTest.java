/*
 * Drives the check-point screens end to end. Each test builds MainActivity or
 * EditCheckPointActivity and acts through the drawer, buttons, marker and info-window clicks and
 * the check-point dialog. It then checks markers, toasts and stored data. chooseRoute writes a
 * ten-point GPX route along one latitude, inserts its row and makes it the chosen route. Check
 * points live in the Realm file that MainFragment.CHECKPOINT_DB_FILE_NAME names, seeded by store
 * and read by stored. openEditor reassigns the editor and map fields, so the marker helpers read
 * the map opened last, and red pins are told apart from other markers by their icon's drawable
 * resource.
 */
package orz.kassy.latlonglabviewer.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.SphericalUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import orz.kassy.latlonglabviewer.LatLngName;
import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.model.CheckPoint;
import orz.kassy.latlonglabviewer.ui.part.TutorialDialog;
import orz.kassy.latlonglabviewer.utils.AppUtils;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

/** Check points (job 10): tutorial, add, edit, delete, spot to check point, marker info, no route. */
@RunWith(RobolectricTestRunner.class)
public class CheckPointTest {
  private final Context ctx = RuntimeEnvironment.getApplication();
  private EditCheckPointActivity editor;
  private GoogleMap map;

  @Test
  public void tutorialStepsFourPagesSkipsAndNeverAgainOpensTheEditorDirectly() {
    TestSupport.grantLocation();
    // Location permission is granted first, so the main screen starts with it.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FragmentManager fm = activity.getSupportFragmentManager();

    View tutorial = openTutorial(activity).requireView();
    ViewPager pager = tutorial.findViewById(R.id.pager);
    Button next = tutorial.findViewById(R.id.btnTutorialNext);
    Button skip = tutorial.findViewById(R.id.btnTutorialSkip);
    // Three taps move the pager from page 0 to page 3 while the button still reads ">".
    for (int page = 1; page < 4; page++) {
      assertEquals(">", next.getText().toString());
      next.performClick();
      idle();
      assertEquals(page, pager.getCurrentItem());
    }
    // Only pages the ViewPager keeps attached are its children, so the last page's text is looked
    // for among them rather than by index.
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < pager.getChildCount(); i++) {
      shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.txtTutorial)).getText().toString());
    }
    assertTrue(shown.contains(activity.getString(R.string.check_tutorial_text4)));
    assertEquals("OK", next.getText().toString());
    assertEquals(View.INVISIBLE, skip.getVisibility());
    // On the last page the button reads OK and Skip is hidden; OK closes the tutorial and starts
    // the editor.
    next.performClick();
    idle();
    // The tutorial is the fragment tagged "MainActivity"; null means it has been dismissed.
    assertNull(fm.findFragmentByTag("MainActivity"));
    assertEditorStarted(activity);

    // Second round: tick never-again, then Skip, which also starts the editor.
    tutorial = openTutorial(activity).requireView();
    ((CheckBox) tutorial.findViewById(R.id.chkTutorialNever)).performClick();
    assertTrue(PrefUtils.loadPrefCheckPointTutorialNever(activity)); // saved before the dialog closes
    tutorial.findViewById(R.id.btnTutorialSkip).performClick();
    idle();
    assertNull(fm.findFragmentByTag("MainActivity"));
    assertEditorStarted(activity);

    // Third round: with the never-again preference saved, the drawer item starts the editor with
    // no tutorial.
    selectEditCheckPoint(activity);
    assertNull(fm.findFragmentByTag("MainActivity"));
    assertEditorStarted(activity);
  }

  @Test
  public void tutorialPagesKeepTheirTextsWhenTheDialogIsRestored() {
    TestSupport.grantLocation();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DialogFragment open = openTutorial(activity);
    // Only the saved state carries over to the fresh TutorialDialog, so the pages must get their
    // texts again when rebuilt.
    Fragment.SavedState state = activity.getSupportFragmentManager().saveFragmentInstanceState(open);
    open.dismiss();
    DialogFragment restored = new TutorialDialog();
    restored.setInitialSavedState(state); // as after a rotation or a process restore
    restored.show(activity.getSupportFragmentManager(), "restored");
    idle();
    ViewPager pager = restored.requireView().findViewById(R.id.pager);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < pager.getChildCount(); i++) {
      shown.add(((TextView) pager.getChildAt(i).findViewById(R.id.txtTutorial)).getText().toString());
    }
    // The shown list goes into the failure message.
    assertTrue(shown.toString(), shown.contains(ctx.getString(R.string.check_tutorial_text2)));
  }

  @Test
  public void addPutsRedPinsAtTheMapCentreAndStoresThemForTheChosenRouteOnly() {
    long routeId = chooseRoute(null);
    // This check point belongs to another route id. It counts among the three stored entries but
    // must not appear as a pin.
    store(routeId + 1, "他のルート", 0, -1);
    openEditor();

    // A new pin goes at the camera target, and its nearest route point becomes 3.
    map.moveCamera(CameraUpdateFactory.newLatLng(point(3)));
    editor.findViewById(R.id.fabCheckPoint1).performClick();
    assertEquals("名前を入れてください", nameField().getHint().toString());
    // Months are zero-based, so 4 is May.
    fillDialog("峠", new int[] {2030, 4, 6, 7, 30});
    // Lets two seconds of looper time pass before the second add; the createdDate order is checked
    // below.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    map.moveCamera(CameraUpdateFactory.newLatLng(point(6)));
    editor.findViewById(R.id.fabCheckPoint1).performClick();
    fillDialog("公園", null);

    List<Marker> pins = redPins();
    assertEquals(Arrays.asList("峠", "公園"), titles(pins));
    assertEquals(point(3), pins.get(0).getPosition());
    assertEquals(point(6), pins.get(1).getPosition());
    // stored() lists the check points of every route in stored order, so index 0 is the other
    // route's entry.
    List<CheckPoint> cps = stored();
    assertEquals(3, cps.size());
    CheckPoint pass = cps.get(1);
    CheckPoint park = cps.get(2);
    assertEquals("峠", pass.getTitle());
    assertEquals(routeId, pass.getRouteId());
    assertEquals(3, pass.getNearestPoint());
    assertEquals(point(3).latitude, pass.getLatitude(), 0);
    assertEquals(point(3).longitude, pass.getLongitude(), 0);
    assertInMinute(2030, 4, 6, 7, 30, pass.getTargetDate());
    assertEquals(6, park.getNearestPoint());
    // With no time set, targetDate stays -1.
    assertEquals(-1, park.getTargetDate());
    assertTrue(pass.getCreatedDate() > 0 && park.getCreatedDate() > pass.getCreatedDate());

    // A fresh editor reloads pins from storage and still skips the other route.
    openEditor();
    assertEquals(Arrays.asList("峠", "公園"), titles(redPins()));
  }

  @Test
  public void infoWindowClickEditsNameAndTargetTimeOfPinAndStoredCheckPoint() {
    long routeId = chooseRoute(null);
    store(routeId, "旧名", 4, -1);
    openEditor();

    Marker pin = redPins().get(0);
    // Clicking the marker and then its info window opens the dialog prefilled with the old name.
    map.clickMarker(pin);
    map.clickInfoWindow(pin);
    assertEquals("旧名", nameField().getText().toString());
    // Month 0 is January and minutes are not padded, so the dialog reads 2031/1/2 9:5.
    fillDialog("新名", new int[] {2031, 0, 2, 9, 5});

    // The edit changes the pin in place and the stored entry, and a reopened editor shows only the
    // new name.
    assertEquals("新名", pin.getTitle());
    CheckPoint cp = stored().get(0);
    assertEquals("新名", cp.getTitle());
    assertInMinute(2031, 0, 2, 9, 5, cp.getTargetDate());
    openEditor();
    assertEquals(Arrays.asList("新名"), titles(redPins()));
  }

  @Test
  public void deleteButtonShowsForASelectedPinRemovesItAndHidesWhenTheInfoWindowCloses() {
    long routeId = chooseRoute(null);
    store(routeId, "A", 2, -1);
    store(routeId, "B", 5, -1);
    openEditor();
    View delete = editor.findViewById(R.id.fabCheckPointDelete);
    assertEquals(View.GONE, delete.getVisibility());

    // The start marker has no check point behind it, so selecting it leaves the delete button
    // hidden.
    map.clickMarker(markerTitled("スタート地点")); // no check point behind it
    assertEquals(View.GONE, delete.getVisibility());
    Marker a = markerTitled("A");
    map.clickMarker(a);
    assertEquals(View.VISIBLE, delete.getVisibility());
    // Closing the info window hides the button again.
    a.hideInfoWindow();
    assertEquals(View.GONE, delete.getVisibility());

    Marker b = markerTitled("B");
    map.clickMarker(b);
    assertEquals(View.VISIBLE, delete.getVisibility());
    // Delete removes the selected marker and its stored entry; the reopened editor confirms it
    // stays gone.
    delete.performClick();
    assertFalse(map.getMarkers().contains(b));
    assertEquals(Arrays.asList("A"), stored().stream().map(CheckPoint::getTitle).collect(Collectors.toList()));
    openEditor();
    assertEquals(Arrays.asList("A"), titles(redPins()));
  }

  @Test
  public void spotMarkerTurnedIntoCheckPointLeavesTheSpotFile() throws Exception {
    // The row names the spot file, which is written only afterwards but before the editor opens
    // and reads it.
    long routeId = chooseRoute("routes/x.spot");
    AppUtils.writeToFile(ctx, "routes/x.spot", new ArrayList<>(Arrays.asList(
        new LatLngName(point(5), "給水所"), new LatLngName(point(7), "エイド"))));
    openEditor();

    // Spot markers carry the spot's name as title; editing one through its info window turns it
    // into a check point.
    Marker spot = markerTitled("給水所");
    map.clickMarker(spot);
    map.clickInfoWindow(spot);
    assertEquals("給水所", nameField().getText().toString());
    fillDialog("給水所CP", null);

    // The converted spot leaves the file and the other one remains. The check point takes the
    // spot's position, with nearest point 5.
    List<LatLngName> left = AppUtils.openSpotFile(ctx, "routes/x.spot");
    assertEquals(1, left.size());
    assertEquals("エイド", left.get(0).getName());
    CheckPoint cp = stored().get(0);
    assertEquals("給水所CP", cp.getTitle());
    assertEquals(routeId, cp.getRouteId());
    assertEquals(5, cp.getNearestPoint());
    assertEquals(point(5), new LatLng(cp.getLatitude(), cp.getLongitude()));
    openEditor();
    assertEquals(Arrays.asList("給水所CP"), titles(redPins()));
    assertNull(markerTitled("給水所"));
  }

  @Test
  public void mainScreenMarkerInfoShowsTimeLeftOrOverAndKmLeftFromTheNearestPoint() {
    long routeId = chooseRoute(null);
    long now = Calendar.getInstance().getTimeInMillis();
    // The targets are now plus 150.5 minutes and now minus 75.5 minutes. The extra half minute
    // keeps the shown whole minutes at 150 and 75 while the test runs.
    store(routeId, "先", 8, now + (150 * 60 + 30) * 1000L);
    store(routeId, "後", 1, now - (75 * 60 + 30) * 1000L);
    TestSupport.grantLocation();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    map = TestSupport.mapOf(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));

    Location fix = new Location("gps");
    fix.setLatitude(point(2).latitude);
    fix.setLongitude(point(2).longitude);
    fix.setTime(System.currentTimeMillis());
    fix.setAccuracy(5f);
    // A GPS fix with 5 m accuracy, exactly at point 2, makes 2 the rider's nearest route point.
    shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    idle();

    Marker ahead = markerTitled("先");
    map.clickMarker(ahead);
    double km = 0;
    // Distance left runs from point 2 to check point 8 over six segments of about 0.454 km. That
    // is about 2.7 km, formatted to one decimal.
    for (int i = 2; i < 8; i++) km += SphericalUtil.computeDistanceBetween(point(i), point(i + 1)) / 1000;
    assertEquals("あと 2時間30分", infoText(ahead, R.id.checkpoint_time_rest));
    assertEquals("あと" + String.format("%.1f", km) + "km", infoText(ahead, R.id.checkpoint_distance_rest));

    Marker behind = markerTitled("後");
    map.clickMarker(behind);
    assertEquals("1時間15分 超過", infoText(behind, R.id.checkpoint_time_rest));
    // Check point 1 lies behind point 2, so its distance text is empty.
    assertEquals("", infoText(behind, R.id.checkpoint_distance_rest));
  }

  @Test
  public void editorWithoutAChosenRouteStillOpensAndSaysSo() {
    // No route was chosen in this test, so the editor falls back to the app name and shows no
    // pins.
    openEditor();
    assertTrue(ShadowToast.showedToast("ルートが未設定です。先にルートのダウンロードをしてください。"));
    assertEquals(ctx.getString(R.string.string_app_name),
        ((TextView) editor.findViewById(R.id.txtRouteTitle)).getText().toString());
    assertTrue(redPins().isEmpty());
  }

  // --- helpers

  private static final int POINTS = 10;

  /** Route point i, as the GPX parser reads it back (floats): a straight line eastwards, ~450 m apart. */
  private static LatLng point(int i) {
    // Latitude is a float literal and the longitude is cast to float; for example, point(2) has
    // longitude (float) 139.51.
    return new LatLng(35.3f, (float) (139.5 + 0.005 * i));
  }

  /** Stores a GPX route (RideWithGPS) as a row, with an optional spot file, and selects it. */
  private long chooseRoute(String spotFile) {
    StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx><trk><trkseg>");
    // Coordinates are written as floats and elevation as 10 times the index, so the ten points
    // climb from 0 to 90.
    for (int i = 0; i < POINTS; i++) {
      gpx.append("<trkpt lat=\"").append((float) point(i).latitude).append("\" lon=\"")
          .append((float) point(i).longitude).append("\"><ele>").append(10 * i).append("</ele></trkpt>");
    }
    gpx.append("</trkseg></trk></gpx>");
    try {
      new File(ctx.getFilesDir(), "routes").mkdirs();
      Files.writeString(new File(ctx.getFilesDir(), "routes/x.gpx").toPath(), gpx);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    ContentValues row = new ContentValues();
    row.put("route_title", "テストルート");
    row.put("xml_file", "routes/x.gpx");
    row.put("route_from", 6);
    row.put("route_url", "");
    row.put("date", 0L);
    row.put("spot_file", spotFile);
    long id = new LocalRouteDatabase(ctx).insert(row);
    // Saving the id makes this row the chosen route that the screens load.
    PrefUtils.savePrefRouteRowId(ctx, id);
    return id;
  }

  private static Realm realm() {
    Realm.init(RuntimeEnvironment.getApplication());
    // Opens the file named by MainFragment.CHECKPOINT_DB_FILE_NAME, so the test reads and writes
    // the same check points the screens use.
    return Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded()
        .name(MainFragment.CHECKPOINT_DB_FILE_NAME).build());
  }

  private static List<CheckPoint> stored() {
    return realm().where(CheckPoint.class).findAll();
  }

  private static void store(long routeId, String title, int nearestPoint, long targetDate) {
    Realm realm = realm();
    realm.beginTransaction();
    CheckPoint cp = realm.createObject(CheckPoint.class);
    cp.setRouteId(routeId);
    cp.setTitle(title);
    cp.setLatitude(point(nearestPoint).latitude);
    cp.setLongitude(point(nearestPoint).longitude);
    cp.setNearestPoint(nearestPoint);
    cp.setTargetDate(targetDate);
    // createdDate is 1000 plus the count of stored check points, which rises by one per call, so
    // successive calls get increasing values.
    cp.setCreatedDate(1000 + realm.where(CheckPoint.class).findAll().size());
    realm.commitTransaction();
  }

  private void openEditor() {
    // Each call builds a new editor and replaces the map field with that editor's map.
    editor = Robolectric.buildActivity(EditCheckPointActivity.class).setup().get();
    idle();
    map = TestSupport.mapOf(editor.getSupportFragmentManager().findFragmentById(R.id.content_frame2));
  }

  private static void selectEditCheckPoint(MainActivity activity) {
    NavigationView nav = activity.findViewById(R.id.nav_view);
    activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_edit_checkpoint));
    idle();
  }

  private static DialogFragment openTutorial(MainActivity activity) {
    selectEditCheckPoint(activity);
    DialogFragment tutorial =
        (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MainActivity");
    assertNotNull(tutorial);
    assertNull(shadowOf(activity).getNextStartedActivity());
    return tutorial;
  }

  private static void assertEditorStarted(MainActivity activity) {
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertNotNull(started);
    assertEquals(EditCheckPointActivity.class.getName(), started.getComponent().getClassName());
  }

  private static EditText nameField() {
    return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editCheckPointName);
  }

  /** Names the open check point dialog's pin; with a date and time, sets them through the two pickers; then OK. */
  private void fillDialog(String name, int[] dateTime) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.editCheckPointName)).setText(name);
    // Ticking the time box opens the date picker, and its OK opens the time picker; both are shown
    // as the fragment tagged "test".
    if (dateTime != null) {
      ((CheckBox) dialog.findViewById(R.id.chkCheckPointTime)).performClick();
      idle();
      DatePickerDialog date = (DatePickerDialog) picker().getDialog();
      date.updateDate(dateTime[0], dateTime[1], dateTime[2]);
      date.getButton(BUTTON_POSITIVE).performClick();
      idle();
      TimePickerDialog time = (TimePickerDialog) picker().getDialog();
      time.updateTime(dateTime[3], dateTime[4]);
      time.getButton(BUTTON_POSITIVE).performClick();
      idle();
      // The date text is year/month+1/day hour:minute with no padding; for example, {2030, 4, 6,
      // 7, 30} shows 2030/5/6 7:30.
      assertEquals(dateTime[0] + "/" + (dateTime[1] + 1) + "/" + dateTime[2] + " " + dateTime[3] + ":"
          + dateTime[4], ((TextView) dialog.findViewById(R.id.txtCheckPointTime)).getText().toString());
    }
    dialog.getButton(BUTTON_POSITIVE).performClick();
    idle();
  }

  private DialogFragment picker() {
    // Both pickers are shown in the editor's fragment manager under the tag "test".
    return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("test");
  }

  /**
   * The expected time has zero seconds, so the stored millis may be up to 59,999 ms later; for
   * example, 7:30:42 passes.
   */
  private static void assertInMinute(int y, int mo, int d, int h, int mi, long millis) {
    Calendar c = Calendar.getInstance();
    c.clear();
    c.set(y, mo, d, h, mi);
    long diff = millis - c.getTimeInMillis();
    assertTrue("target off by " + diff + " ms", diff >= 0 && diff < 60000);
  }

  private List<Marker> redPins() {
    // Markers with no icon, or with an icon from another resource, are left out.
    return map.getMarkers().stream()
        .filter(m -> m.getIcon() != null && m.getIcon().getResourceId() == R.drawable.pin_red)
        .collect(Collectors.toList());
  }

  private Marker markerTitled(String title) {
    // Returns the first marker with this title, or null, which callers use to assert absence.
    return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
  }

  private static List<String> titles(List<Marker> markers) {
    return markers.stream().map(Marker::getTitle).collect(Collectors.toList());
  }

  private static String infoText(Marker marker, int id) {
    // Reads a text view from the info window view that the clicked marker currently has.
    return ((TextView) marker.getInfoWindowView().findViewById(id)).getText().toString();
  }

  private static void idle() {
    // Runs the main-looper tasks due now without advancing its clock.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
