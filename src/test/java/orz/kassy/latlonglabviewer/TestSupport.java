package orz.kassy.latlonglabviewer;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.ui.MainActivity;
import standin.web.WebServicesStandIn;

/**
 * What the tests share: the web-services stand-in, permissions, waiting for AsyncTasks, the map, route
 * rows.
 */
public final class TestSupport {
  private TestSupport() {}

  public static void startWebServices() {
    WebServicesStandIn.start();
  }

  public static void grantLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** Picks a left-drawer item and returns the intent it started, checking that it opens the given screen. */
  public static Intent openFromDrawer(MainActivity main, int itemId, Class<?> screen) {
    main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(screen.getName(), open.getComponent().getClassName());
    return open;
  }

  /** Runs the main looper (and lets background AsyncTasks finish) until the condition holds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The map of the SupportMapFragment (R.id.map) that the given fragment holds. */
  public static GoogleMap mapOf(Fragment parent) {
    return mapOf((SupportMapFragment) parent.getChildFragmentManager().findFragmentById(R.id.map));
  }

  public static GoogleMap mapOf(SupportMapFragment mapFragment) {
    AtomicReference<GoogleMap> map = new AtomicReference<>();
    mapFragment.getMapAsync(map::set);
    waitFor(() -> map.get() != null);
    return map.get();
  }

  /** Inserts a local_route_table row the way the app stores a route; files are relative to filesDir. */
  public static long insertRoute(String title, String xml, String lle, int from, String spot, String bmp) {
    ContentValues v = new ContentValues();
    v.put("route_title", title);
    v.put("xml_file", xml);
    v.put("lle_file", lle);
    v.put("route_from", from);
    v.put("route_url", "https://example.org/route");
    v.put("date", System.currentTimeMillis());
    v.put("spot_file", spot);
    v.put("bmp_file", bmp);
    LocalRouteDatabase db = new LocalRouteDatabase(RuntimeEnvironment.getApplication());
    long id = db.insert(v);
    db.close();
    return id;
  }

  /** One column of a route row, as text. */
  public static String routeColumn(long id, String column) throws Exception {
    LocalRouteDatabase db = new LocalRouteDatabase(RuntimeEnvironment.getApplication());
    try (Cursor c = db.query(id)) {
      assertTrue(c.moveToFirst());
      return c.getString(c.getColumnIndex(column));
    } finally {
      db.close();
    }
  }
}
