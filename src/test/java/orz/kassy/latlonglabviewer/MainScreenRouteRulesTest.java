/*
 * Exercises route calculations against independent values: hand-built coordinates with known
 * extremes, an out-and-back line fed to GraphView, and lengths from SphericalUtil. The storage
 * tests run the elevation service and the XML parsers, then read the totals they wrote back
 * through TestSupport.routeColumn. Other tests check extension mapping, row deletion together with
 * its files, and that the serialized-file readers refuse unexpected classes. setUp creates the
 * routes folder under filesDir before each test, as several tests write files there directly.
 */
package orz.kassy.latlonglabviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.ui.part.GraphView;
import orz.kassy.latlonglabviewer.utils.AppUtils;
import orz.kassy.latlonglabviewer.utils.PrefUtils;
import orz.kassy.latlonglabviewer.xml.XmlParser;

/** Issue 4: the rules the main screen's route display rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRouteRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Without this folder the direct Files.write calls below would throw.
    new File(app.getFilesDir(), "routes").mkdirs();
  }

  @Test
  public void edgePointsAndTurningPoint() {
    // Index 1 has the highest latitude, 2 the highest longitude, 3 the lowest latitude and 4 the
    // lowest longitude; the start at index 0 holds none of the extremes.
    List<LatLng> route = Arrays.asList(new LatLng(35.00, 139.00), new LatLng(35.10, 139.00),
        new LatLng(35.05, 139.20), new LatLng(34.95, 139.05), new LatLng(35.00, 138.98));
    // east, west, south, north
    assertArrayEquals(new int[] {2, 4, 3, 1}, AppUtils.getEdgePoint(route));
    // the extreme point farthest from the start: east (~18 km) beats north (~11 km)
    assertEquals(2, AppUtils.getTurningPoint(route));
  }

  @Test
  public void nearestPointOutwardHomewardAndRestDistance() {
    // Out 0..10 northwards, back 11..20 on a line 30 m east of it; turning point 10.
    ArrayList<LatLngEle> list = new ArrayList<>();
    List<LatLng> points = new ArrayList<>();
    // step climbs 0..10 and falls back 9..0, so point 17 shares point 3's latitude; homeward
    // points sit 0.00033 degrees east, and elevation is 10 plus the index.
    for (int i = 0; i <= 20; i++) {
      int step = i <= 10 ? i : 20 - i;
      LatLng p = new LatLng(35.0 + step * 0.001, 139.0 + (i > 10 ? 0.00033 : 0));
      points.add(p);
      list.add(new LatLngEle(p.latitude, p.longitude, 10 + i));
    }
    GraphView graph = new GraphView(app);
    graph.setLatLngEleList(list, 10, 30);

    // Latitude 35.003 is step 3, and longitude 139.00017 is about half the 0.00033 offset, so both
    // legs are nearly equally close. The boolean alone decides: false gives outward index 3 and
    // true gives homeward index 17.
    LatLng rider = new LatLng(35.003, 139.00017); // between point 3 and point 17
    assertEquals(3, graph.getNearestPoint(rider, false, 10));
    assertEquals(17, graph.getNearestPoint(rider, true, 10));

    // Rest distance is in km: from index 0 it is the whole route, from the last index it is zero.
    // For the range 3..5 both ends are inclusive, hence subList(3, 6), and a reversed range gives
    // -1.
    assertEquals(SphericalUtil.computeLength(points) / 1000, graph.getRestDistance(0), 1e-3);
    assertEquals(0f, graph.getRestDistance(20), 0f);
    assertEquals(SphericalUtil.computeLength(points.subList(3, 6)) / 1000,
        graph.getRestDistance(3, 5), 1e-3);
    assertEquals(-1f, graph.getRestDistance(5, 3), 0f);
  }

  @Test
  public void eleServiceSumsClimbAcrossBatches() throws Exception {
    TestSupport.startWebServices();
    // 100 points in a valley of the stand-in's terrain, then one on a hill: the biggest rise is
    // between the two batches.
    ArrayList<LatLngEle> ll = new ArrayList<>();
    for (int i = 0; i < 100; i++) ll.add(new LatLngEle(-0.0393 + i * 0.00001, 0.0, 0));
    ll.add(new LatLngEle(0.0393, 0.0, 0));
    AppUtils.saveLatLngEleList(app, "routes/1.ll", ll);
    // The service is handed this row id, and the test later reads total_climb from that row.
    long id = TestSupport.insertRoute("rule", "routes/1.ll", "routes/1.lle", 4, null, null);

    Intent intent = new Intent(app, EleDownloadService.class)
        .putExtra("intent_ex_id", id)
        .putExtra("intent_ex_latlnglist", "routes/1.ll")
        .putExtra("intent_ex_lle_file", "routes/1.lle");
    EleDownloadService service =
        Robolectric.buildService(EleDownloadService.class, intent).create().startCommand(0, 1).get();
    // The service stops itself when done; waitFor keeps idling the main looper for up to 15
    // seconds until then.
    TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());

    List<LatLngEle> lle = AppUtils.openLleFile(app, "routes/1.lle");
    assertEquals(101, lle.size());
    float climb = 0;
    // Only rises count: 100, 120, 110 adds 20 and ignores the drop of 10. The sum must match
    // total_climb within 0.01.
    for (int i = 1; i < lle.size(); i++) climb += Math.max(0, lle.get(i).getEle() - lle.get(i - 1).getEle());
    assertTrue(lle.get(100).getEle() - lle.get(99).getEle() > 300);
    assertEquals(climb, Double.parseDouble(TestSupport.routeColumn(id, "total_climb")), 0.01);
  }

  @Test
  public void xmlParserSumsClimbAndLength() throws Exception {
    LatLng[] p = {new LatLng(35.0, 139.0), new LatLng(35.01, 139.0), new LatLng(35.01, 139.01),
        new LatLng(35.02, 139.01)};
    double length = SphericalUtil.computeLength(Arrays.asList(p));
    StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?><gpx><trk><trkseg>");
    StringBuilder kml = new StringBuilder("<?xml version=\"1.0\"?><kml><Placemark><LineString><coordinates>");
    int[] ele = {100, 120, 110, 130};
    for (int i = 0; i < p.length; i++) {
      gpx.append("<trkpt lat=\"" + p[i].latitude + "\" lon=\"" + p[i].longitude + "\"><ele>" + ele[i] + "</ele></trkpt>");
      // KML coordinates are longitude,latitude,altitude, the reverse of the GPX attribute order.
      kml.append(p[i].longitude + "," + p[i].latitude + (i == 1 ? ",0\n\t" : ",0 ")); // newline layout too
    }
    Files.write(new File(app.getFilesDir(), "routes/1.gpx").toPath(),
        gpx.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8"));
    Files.write(new File(app.getFilesDir(), "routes/1.kml").toPath(),
        kml.append("</coordinates></LineString></Placemark></kml>").toString().getBytes("UTF-8"));

    long gpxId = TestSupport.insertRoute("rule", "routes/1.gpx", null, 4, null, null);
    // Each parse is preceded by selecting its row, and the totals are then read back from that
    // selected row.
    PrefUtils.savePrefRouteRowId(app, gpxId);
    ArrayList<LatLng> latLngs = new ArrayList<>();
    ArrayList<LatLngEle> latLngEles = new ArrayList<>();
    XmlParser.parseGpxFile(app, "routes/1.gpx", latLngs, latLngEles);
    assertEquals(4, latLngs.size());
    assertEquals(4, latLngEles.size());
    assertEquals(40.0, Double.parseDouble(TestSupport.routeColumn(gpxId, "total_climb")), 1e-3); // 20 + 20
    assertEquals(length, Double.parseDouble(TestSupport.routeColumn(gpxId, "total_length")), 1.0);

    long kmlId = TestSupport.insertRoute("rule", "routes/1.kml", null, 4, null, null);
    PrefUtils.savePrefRouteRowId(app, kmlId);
    latLngs.clear();
    XmlParser.parseKmlFile(app, "routes/1.kml", latLngs);
    assertEquals(4, latLngs.size());
    assertEquals(length, Double.parseDouble(TestSupport.routeColumn(kmlId, "total_length")), 1.0);
  }

  @Test
  public void extensionsAndDeleteRemovesRowFiles() throws Exception {
    // Known suffixes map to themselves; .txt and null both map to .x.
    String[] names = {"routes/1.ll", "routes/1.lle", "routes/1.png", "routes/1.kml", "routes/1.gpx",
        "routes/1.spot", "routes/1.txt", null};
    String[] ext = {".ll", ".lle", ".png", ".kml", ".gpx", ".spot", ".x", ".x"};
    for (int i = 0; i < names.length; i++) assertEquals(ext[i], LocalRouteDatabase.getExtension(names[i]));

    String[] files = {"routes/1.kml", "routes/1.lle", "routes/1.png", "routes/1.spot"};
    for (String f : files) Files.write(new File(app.getFilesDir(), f).toPath(), new byte[] {1});
    // The argument order is xml, lle, route_from, spot, bmp, so the .kml is the XML file and the
    // .png the bitmap.
    long id = TestSupport.insertRoute("rule", files[0], files[1], 4, files[3], files[2]);
    LocalRouteDatabase db = new LocalRouteDatabase(app);
    // delete returns the removed row count, 1 here and 0 on the repeat, and also removes the four
    // files the row named.
    assertEquals(1, db.delete(id));
    try (Cursor c = db.query(id)) {
      assertEquals(0, c.getCount());
    }
    assertEquals(0, db.delete(id)); // already deleted
    db.close();
    for (String f : files) assertFalse(f, new File(app.getFilesDir(), f).exists());
  }

  @Test
  public void fileReadersRejectClassesOutsideTheList() throws Exception {
    // Plain Java serialization of a list holding a Date and of a HashMap; both readers must throw
    // InvalidClassException instead of returning them.
    write("routes/1.lle", new ArrayList<>(Arrays.asList(new Date())));
    write("routes/1.spot", new HashMap<String, String>());
    assertThrows(InvalidClassException.class, () -> AppUtils.openLleFile(app, "routes/1.lle"));
    assertThrows(InvalidClassException.class, () -> AppUtils.openSpotFile(app, "routes/1.spot"));
  }

  /**
   * The name is relative to filesDir; try-with-resources closes the stream even if writing fails.
   */
  private void write(String name, Serializable object) throws Exception {
    try (ObjectOutputStream out =
        new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), name)))) {
      out.writeObject(object);
    }
  }
}
