package orz.kassy.latlonglabviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.web.WebServicesStandIn;

/** What the tests share: the web-services stand-in, permissions, waiting for AsyncTasks, the map. */
public final class TestSupport {
  private TestSupport() {}

  public static void startWebServices() {
    WebServicesStandIn.start();
  }

  public static void grantLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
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
}
