/*
 * Checks route downloads from three sites. Each site test opens the site's download activity from
 * the drawer, reports page loads to its WebView client, takes the download through the title
 * dialog, and then checks the saved row, the stored file and what the resumed main screen draws.
 * download() holds the shared flow with per-site expected values, and takeDownload() is the part
 * it shares with the failure test. The last test calls each site class's URL rules directly,
 * without building an activity.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import orz.kassy.latlonglabviewer.EleDownloadService;
import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadRouteTest {
  /**
   * Built in each setup; download() pauses it and later restarts it to see the saved route.
   */
  private ActivityController<MainActivity> main;

  @Before
  public void startMain() {
    TestSupport.startWebServices();
    TestSupport.grantLocation();
    main = Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test
  public void googleMyMapsDownloadsKmlAndMainDrawsIt() throws Exception {
    // Arguments in order: drawer item, expected activity class, first loaded URL, route page, file
    // extension, expected route_from, and the point count that the main screen's drawing exceeds
    // by one.
    download(R.id.nav_down_googlemymap, DownloadGoogleMyMapsActivity.class,
        "https://www.google.com/maps/d/",
        "https://www.google.com/maps/d/viewer?mid=zShonanCoast01", ".kml", 2, 89);
    // Only the KML case checks this toast, which tells the user that elevations are being fetched.
    assertEquals("高度情報を取得しています...", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rideWithGpsDownloadsGpxAndMainDrawsIt() throws Exception {
    download(R.id.nav_down_ridewithgps, DownloadRideWithGpsActivity.class,
        "https://ridewithgps.com/routes",
        "https://ridewithgps.com/routes/1001", ".gpx", 6, 48);
  }

  @Test
  public void runtasticDownloadsGpxAndMainDrawsIt() throws Exception {
    download(R.id.nav_down_runtastic, DownloadRuntasticActivity.class,
        "https://www.runtastic.com/ja/routes",
        "https://www.runtastic.com/ja/routes/road-cycling/2002", ".gpx", 3, 37);
  }

  @Test
  public void failedDownloadInsertsNoRowAndTellsTheUser() {
    String page = "https://ridewithgps.com/routes/9999";
    // Built directly from a VIEW intent whose URI is the page, which the WebView then loads first.
    DownloadRideWithGpsActivity activity = Robolectric.buildActivity(DownloadRideWithGpsActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
    WebView web = activity.findViewById(R.id.webViewDownload);
    assertEquals(page, shadowOf(web).getLastLoadedUrl());
    takeDownload(activity, web, page, "無いルート");

    TestSupport.waitFor(() -> "申し訳ありません、ダウンロードに失敗しました...".equals(ShadowToast.getTextOfLatestToast()));
    // After a failed download the activity stays open, the saved row id is -1, and the table has
    // no rows.
    assertFalse(activity.isFinishing());
    assertEquals(-1, PrefUtils.loadPrefRouteRowId(activity));
    assertEquals(0, new LocalRouteDatabase(activity).query().getCount());
  }

  @Test
  public void eachSiteRecognisesRoutePagesAndBuildsTheFileUrl() {
    DownloadXmlActivityBase myMaps = new DownloadGoogleMyMapsActivity();
    String viewer = "https://www.google.com/maps/d/viewer?mid=zShonanCoast01&ll=35.3,139.4&z=12";
    // Viewer and edit pages are route pages and the bare base is not; the KML URL keeps the
    // viewer's query from mid= on and appends forcekml=1.
    assertFalse(myMaps.isDownloadableUrl("https://www.google.com/maps/d/"));
    assertTrue(myMaps.isDownloadableUrl(viewer));
    assertTrue(myMaps.isDownloadableUrl("https://www.google.com/maps/d/edit?mid=zKamogawa03"));
    assertEquals("https://mapsengine.google.com/map/kml?mid=zShonanCoast01&ll=35.3,139.4&z=12&forcekml=1",
        myMaps.getXmlDownloadUrl(viewer));
    // without "mid=" the id is taken from index 3 on (see the code's comment)
    assertEquals("https://mapsengine.google.com/map/kml?mid=ps://www.google.com/maps/d/viewer?hl=ja&forcekml=1",
        myMaps.getXmlDownloadUrl("https://www.google.com/maps/d/viewer?hl=ja"));

    DownloadXmlActivityBase rwgps = new DownloadRideWithGpsActivity();
    assertFalse(rwgps.isDownloadableUrl("https://ridewithgps.com/"));
    assertTrue(rwgps.isDownloadableUrl("https://ridewithgps.com/routes/1001"));
    // The GPX URL is the page path plus .gpx and a sub_format=track query.
    assertEquals("https://ridewithgps.com/routes/1001.gpx?sub_format=track",
        rwgps.getXmlDownloadUrl("https://ridewithgps.com/routes/1001"));

    DownloadXmlActivityBase runtastic = new DownloadRuntasticActivity();
    assertFalse(runtastic.isDownloadableUrl("https://www.runtastic.com/ja/routes"));
    assertTrue(runtastic.isDownloadableUrl("https://www.runtastic.com/ja/routes/road-cycling/2002"));
    // Here the GPX URL is just the page path plus .gpx.
    assertEquals("https://www.runtastic.com/ja/routes/road-cycling/2002.gpx",
        runtastic.getXmlDownloadUrl("https://www.runtastic.com/ja/routes/road-cycling/2002"));
  }

  /** From the drawer to the site, take the route page's download, then back on the main screen. */
  private void download(int navItem, Class<? extends DownloadXmlActivityBase> siteClass,
      String firstUrl, String page, String extension, int routeFrom, int points) throws Exception {
    NavigationView nav = main.get().findViewById(R.id.nav_view);
    nav.getMenu().performIdentifierAction(navItem, 0);
    Intent started = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(siteClass.getName(), started.getComponent().getClassName());
    main.pause().stop();
    DownloadXmlActivityBase site = Robolectric.buildActivity(siteClass, started).setup().get();

    WebView web = site.findViewById(R.id.webViewDownload);
    assertEquals(firstUrl, shadowOf(web).getLastLoadedUrl());
    // The first page is not a route page, so after it finishes loading the download button stays
    // hidden.
    shadowOf(web).getWebViewClient().onPageFinished(web, firstUrl);
    assertEquals(View.GONE, site.findViewById(R.id.btnDownloadXml).getVisibility());
    takeDownload(site, web, page, "週末のルート");
    // The site activity finishes once the download has been saved.
    TestSupport.waitFor(site::isFinishing);

    long id = PrefUtils.loadPrefRouteRowId(site);
    Cursor row = new LocalRouteDatabase(site).query(id);
    assertTrue(row.moveToFirst());
    String xml = row.getString(row.getColumnIndex("xml_file"));
    // The stored file sits under routes/ with the site's extension, and lle_file is the same name
    // with .lle in its place.
    assertTrue(xml, xml.startsWith("routes/") && xml.endsWith(extension) && new File(site.getFilesDir(), xml).length() > 0);
    assertEquals(xml.replace(extension, ".lle"), row.getString(row.getColumnIndex("lle_file")));
    assertEquals(routeFrom, row.getInt(row.getColumnIndex("route_from")));
    assertEquals(page, row.getString(row.getColumnIndex("route_url")));
    row.close();

    // A real EleDownloadService is created and its binder is registered, so that main's bind after
    // restart reaches it.
    EleDownloadService service = Robolectric.buildService(EleDownloadService.class).create().get();
    shadowOf(site.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(site, EleDownloadService.class), service.onBind(null)); // KML: elevations are fetched
    main.restart().resume();
    GoogleMap map = TestSupport.mapOf(main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame));
    assertEquals("週末のルート", ((TextView) main.get().findViewById(R.id.txtRouteTitle)).getText().toString());
    int drawn = 0;
    for (Polyline line : map.getPolylines()) drawn += line.getPoints().size();
    assertEquals(points + 1, drawn); // out and back share the turning point
  }

  /**
   * Reports the route page as loaded, which must show the download button, then clicks the button
   * and confirms a title. The save happens asynchronously, so callers wait for its effect.
   */
  private static void takeDownload(DownloadXmlActivityBase site, WebView web, String page, String title) {
    shadowOf(web).getWebViewClient().onPageFinished(web, page);
    View button = site.findViewById(R.id.btnDownloadXml);
    assertEquals(View.VISIBLE, button.getVisibility());
    button.performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(title);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }
}
