/*
 * Tests the GPS logger: one walkthrough of the screen that starts, stops, shares and deletes a
 * log, then direct tests of GpsLoggerDatabase and XmlBuilder. FIXES is written into log files as
 * recorded fixes for both sharing and publishing. The row() helper idles the main looper and
 * returns a view from the first list row, and share() drives the share dialog with a name and a
 * KML or GPX choice.
 */
package orz.kassy.latlonglabviewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import orz.kassy.latlonglabviewer.R;
import orz.kassy.latlonglabviewer.TestSupport;
import orz.kassy.latlonglabviewer.db.GpsLoggerDatabase;
import orz.kassy.latlonglabviewer.model.GpsLoggerData;
import orz.kassy.latlonglabviewer.utils.PrefUtils;
import orz.kassy.latlonglabviewer.xml.XmlBuilder;

@RunWith(RobolectricTestRunner.class)
public class GpsLoggerTest {
  /**
   * Two lines of epoch milliseconds, latitude and longitude, one minute apart (60000 ms).
   */
  private static final String FIXES = "1500000000000,35.6,139.7\n1500000060000,35.61,139.71\n";

  @Test
  public void startStopShareAndDeleteALog() throws Exception {
    TestSupport.grantLocation();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent open = TestSupport.openFromDrawer(main, R.id.nav_gps_logger, GpsLoggerActivity.class);
    GpsLoggerActivity activity = Robolectric.buildActivity(GpsLoggerActivity.class, open).setup().get();
    View fab = activity.findViewById(R.id.fabAddGpsLog);

    // The default title is the current minute formatted this way; it is compared with the time
    // both before and after the click, so crossing a minute boundary still passes.
    SimpleDateFormat minute = new SimpleDateFormat("yyyy年MM月dd日HH時mm分のログ");
    String before = minute.format(new Date());
    fab.performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    EditText title = ask.findViewById(R.id.editTextDialog);
    String shown = title.getText().toString();
    assertTrue(shown, shown.equals(before) || shown.equals(minute.format(new Date())));
    title.setText("朝練");
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The only row here is the new log.
    GpsLoggerData log = new GpsLoggerDatabase(activity).query2().get(0);
    assertEquals("朝練", log.mLogTitle);
    // The id of the running log stored in preferences equals its mDate.
    assertEquals(log.mDate, PrefUtils.loadPrefGpsLoggerId(activity));
    // While a log is running, the add button is hidden and the row shows a stop button.
    assertEquals(View.GONE, fab.getVisibility());
    assertEquals("朝練", ((TextView) row(activity, R.id.txtLogTitle)).getText().toString());
    assertEquals(View.VISIBLE, row(activity, R.id.btnLogStop).getVisibility());

    row(activity, R.id.btnLogStop).performClick();
    // Stopping stores -1 as the running log id.
    assertEquals(-1L, PrefUtils.loadPrefGpsLoggerId(activity));
    assertEquals(View.VISIBLE, fab.getVisibility());
    assertEquals(View.GONE, row(activity, R.id.btnLogStop).getVisibility());

    share(activity, "朝練", R.id.radioKml); // no fix was recorded: no log file
    assertEquals("中身が空のようです...", ShadowToast.getTextOfLatestToast());
    // Writing FIXES to gpslog/<mDate>.log gives the log content to share.
    Files.write(new File(activity.getFilesDir(), "gpslog/" + log.mDate + ".log").toPath(), FIXES.getBytes());
    // split("") yields one string per character, so each of the nine forbidden characters is tried
    // in turn, and none of these shares starts an activity.
    for (String bad : "/\\:?*\"<>|".split("")) {
      share(activity, "a" + bad + "b", R.id.radioKml);
      assertEquals("ファイル名に使えない文字が含まれています...", ShadowToast.getTextOfLatestToast());
    }
    assertNull(shadowOf(activity).getNextStartedActivity());

    share(activity, "ride", R.id.radioGpx);
    // A valid name writes gpslog/<name>.gpx and shares it through a chooser wrapping a send intent
    // whose stream is a content URI for that file.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("content://orz.kassy.latlonglabviewer/gpslog/ride.gpx",
        send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    String gpx = read(new File(activity.getFilesDir(), "gpslog/ride.gpx"));
    assertTrue(gpx, gpx.contains("<trkpt lat=\"35.6\" lon=\"139.7\">") && gpx.contains("lat=\"35.61\" lon=\"139.71\""));

    // The delete confirmation is an AppCompat dialog, so it is found through ShadowDialog rather
    // than ShadowAlertDialog.
    row(activity, R.id.btnLogDelete).performClick();
    ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(new GpsLoggerDatabase(activity).query2().isEmpty());
    // Deleting removes the log's own file but leaves the exported GPX in place.
    assertTrue(!new File(activity.getFilesDir(), "gpslog/" + log.mDate + ".log").exists()
        && new File(activity.getFilesDir(), "gpslog/ride.gpx").exists());
    assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerGpsLogger)).getAdapter().getItemCount());
  }

  @Test
  public void databaseInsertQueryAndDelete() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    GpsLoggerDatabase db = new GpsLoggerDatabase(context);
    File dir = new File(context.getFilesDir(), "gpslog");
    // The log files must exist so that the deletion check below can see one removed.
    dir.mkdirs();
    for (String name : new String[] {"1000.log", "2000.log"}) {
      Files.write(new File(dir, name).toPath(), FIXES.getBytes());
    }
    GpsLoggerData one = db.insert("one", 1000L, "1000.log", null, 0);
    GpsLoggerData two = db.insert("two", 2000L, "2000.log", "a.png", 1);
    assertEquals(two.mId, db.query2().get(0).mId); // newest first
    GpsLoggerData read = db.query2(two.mId);
    assertEquals("two 2000 2000.log a.png", read.mLogTitle + " " + read.mDate + " " + read.mLogFile + " " + read.mAttachFile);
    // delete returns the number of rows removed: 1 the first time, 0 once the row is gone.
    assertEquals(1, db.delete(one.mId));
    assertEquals(0, db.delete(one.mId)); // already deleted
    assertEquals(1, db.query2().size());
    assertTrue(!new File(dir, "1000.log").exists() && new File(dir, "2000.log").exists());
    // query2(id) must throw IOException for a negative id, a deleted id and an id never used.
    for (long missing : new long[] {-1, one.mId, two.mId + 1}) {
      try {
        db.query2(missing);
        fail("no IOException for id " + missing);
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void xmlBuilderWritesKmlAndGpxFromALogFile() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File log = new File(context.getFilesDir(), "1.log");
    Files.write(log.toPath(), FIXES.getBytes());
    // The same log is published twice: as KML when i is 0 and as timestamped GPX when i is 1.
    String[] out = new String[2];
    for (int i = 0; i < 2; i++) {
      File file = new File(context.getFilesDir(), "out" + i);
      XmlBuilder builder = new XmlBuilder(context, file.getPath());
      builder.readLogFile(log.getPath());
      if (i == 0) builder.publishKml(); else builder.publishTimeStampedGpx();
      out[i] = read(file);
    }
    // KML coordinates are written as lon,lat, one per line.
    assertTrue(out[0], out[0].contains("<coordinates>\n139.7,35.6\n139.71,35.61\n</coordinates>")
        && out[0].endsWith("</Document></kml>"));
    // The second fix's time is formatted in the default time zone with a literal +09:00 suffix,
    // the form the GPX is expected to carry.
    String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'").format(new Date(1500000060000L));
    assertTrue(out[1], out[1].contains("<trkseg>\n<trkpt lat=\"35.6\" lon=\"139.7\">\n<time>")
        && out[1].contains("<trkpt lat=\"35.61\" lon=\"139.71\">\n<time>" + time + "</time>\n</trkpt>")
        && out[1].endsWith("</trkseg></trk></gpx>"));
  }

  /**
   * Opens the share dialog of the first row, sets the name and format, confirms, then idles so the
   * result is posted.
   */
  private static void share(GpsLoggerActivity activity, String name, int type) {
    row(activity, R.id.btnLogShare).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.editGpsLoggerShareName)).setText(name);
    ((RadioGroup) dialog.findViewById(R.id.radioGroupXmlType)).check(type);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** The view of the first row. */
  private static View row(GpsLoggerActivity activity, int id) {
    // Idles first, so adapter changes are bound before the row is looked up.
    idle();
    RecyclerView list = activity.findViewById(R.id.recyclerGpsLogger);
    return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
  }

  private static String read(File f) throws IOException {
    // Decodes with the platform default charset.
    return new String(Files.readAllBytes(f.toPath()));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
