/*
 * Writes a route to a file as KML or GPX. An instance first collects points into one in-memory
 * list, from a comma-separated log file and/or from LatLngEle lists. It then writes them with
 * publishKml or publishTimeStampedGpx, while the static publishEleGpx writes an elevation GPX
 * straight from a list it is given. Each publish method shows a spinner dialog, overwrites the
 * output file, builds the XML by string concatenation, and dismisses the dialog and closes the
 * writer in a finally block.
 */
package orz.kassy.latlonglabviewer.xml;

import android.app.ProgressDialog;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import orz.kassy.latlonglabviewer.LatLngEle;

/**
 * Points only accumulate, since the list is never cleared; publishing twice rewrites the same file
 * with the same points.
 */
public class XmlBuilder {
    /**
     * KML reads colors as alpha, blue, green and red hex pairs, so this value gives an opaque blue
     * line, not red.
     */
    private static final String LINE_COLOR = "FFFF0000";
    private static final int LINE_WIDTH = 4;
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final String KML_HEADER = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"> <Document>\n";
    /**
     * Ends with a newline, so the line break lands inside the name and description tags where
     * these are written.
     */
    private static final String NAME = "ルートラボビューワで作成したファイル\n";
    private static final String DESCRIPTION = "ルートラボビューワで作成したファイルです\n";
    private static final String KML_FOOTER = "</Document> </kml>";
    private static final String GPX_HEADER = "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" creator=\"Andriders\">\n\n";
    private Context mContext;
    private String mOutputFilePath;
    /**
     * Shared by readLogFile and addLatLngEleList, which append in call order, and read by
     * publishKml and publishTimeStampedGpx.
     */
    private ArrayList<TimeLatLng> mTimeLatLngList;

    /**
     * Only stores its arguments; the output file is not opened until a publish method runs.
     */
    public XmlBuilder(Context context, String outputFilePath) throws FileNotFoundException {
        mContext = context;
        mOutputFilePath = outputFilePath;
        mTimeLatLngList = new ArrayList<>();
    }

    public void addLatLngList(List<LatLng> latLngList) {
    }

    /**
     * Each line must be "time,lat,lng" with the time as a long. A short or malformed line throws
     * an unchecked exception that ends the read.
     */
    public void readLogFile(String filePath) throws FileNotFoundException {
        // A missing file throws FileNotFoundException here, before any points are added.
        FileReader fr = new FileReader(filePath);
        BufferedReader br = new BufferedReader(fr);
        String line;
        String[] tokens;
        long time;
        double lat, lng;
        try {
            while ((line = br.readLine()) != null) {
                tokens = line.split(",");
                time = Long.parseLong(tokens[0]);
                lat = Double.parseDouble(tokens[1]);
                lng = Double.parseDouble(tokens[2]);
                // Appended after any points from earlier calls, in file order.
                mTimeLatLngList.add(new TimeLatLng(time, lat, lng));
            }
        } catch (IOException e) {
            // An I/O error in mid-read is only logged, and the points parsed before it stay in the
            // list.
            e.printStackTrace();
        } finally {
            try {
                // Runs in finally, so the reader is also closed when a parse exception from a
                // malformed line propagates.
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void addLatLngEleList(List<LatLngEle> list) {
        for (LatLngEle latLngEle : list) {
            // Time is set to 0, so publishTimeStampedGpx writes no time element for these points,
            // and the elevation is dropped.
            mTimeLatLngList.add(new TimeLatLng(0, latLngEle.getLatLng().latitude, latLngEle.getLatLng().longitude));
        }
    }

    public void publishKml() throws IOException {
        // Writing runs on the calling thread.
        ProgressDialog progressDialog = showProgressDialog(mContext);
        File output = new File(mOutputFilePath);
        FileWriter writer = null;
        try {
            // FileWriter truncates an existing file; the XML declares UTF-8, which matches the
            // Android default charset that FileWriter uses.
            writer = new FileWriter(output);
            writer.write(XML_HEADER);
            writer.write(KML_HEADER);
            writer.write("<name>" + NAME + "</name>\n");
            writer.write("<description>" + DESCRIPTION + "</description>\n");
            // Defines the style "lineid" that the Placemark below refers to through "#lineid".
            writer.write("<Style id=\"lineid\"><LineStyle><color>" + LINE_COLOR + "</color><width>" + LINE_WIDTH
                    + "</width></LineStyle></Style>\n");
            writer.write("<Placemark><styleUrl>#lineid</styleUrl>\n");
            writer.write("<LineString><extrude>1</extrude><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode>\n");
            writer.write("<coordinates>\n");
            for (TimeLatLng timeLatLng : mTimeLatLngList) {
                // KML requires longitude before latitude in each tuple; no altitude is written.
                writer.write(timeLatLng.mLongitude + "," + timeLatLng.mLatitude + "\n");
            }
            writer.write("</coordinates>\n");
            writer.write("</LineString></Placemark></Document></kml>");
        } finally {
            // In finally, so the dialog is dismissed even when a write throws.
            progressDialog.dismiss();
            if (writer != null) writer.close();
        }
    }

    public void publishTimeStampedGpx() throws IOException {
        ProgressDialog progressDialog = showProgressDialog(mContext);
        File output = new File(mOutputFilePath);
        FileWriter writer = null;
        try {
            writer = new FileWriter(output);
            writer.write(XML_HEADER);
            writer.write(GPX_HEADER);
            writer.write("<metadata><name>");
            writer.write(NAME);
            writer.write("</name><time>");
            // Uses the device's default time zone, while the "+09:00" suffix is quoted and so is
            // written as fixed text after every timestamp.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
            writer.write(sdf.format(new Date(System.currentTimeMillis())));
            writer.write("</time><author><name>ルートラボビューワで作成</name></author></metadata>\n");
            writer.write("<trk><trkseg>\n");
            for (TimeLatLng timeLatLng : mTimeLatLngList) {
                writer.write("<trkpt lat=\"" + timeLatLng.mLatitude + "\" lon=\"" + timeLatLng.mLongitude + "\">\n");
                // A point with time 1500000000000 from a log file gets a time element; a point
                // added through addLatLngEleList has time 0 and is written without one.
                if (timeLatLng.mTime > 0) {
                    writer.write("<time>");
                    writer.write(sdf.format(new Date(timeLatLng.mTime)));
                    writer.write("</time>\n");
                }
                // No newline follows, so all trkpt elements after the first run together on one
                // line.
                writer.write("</trkpt>");
            }
            writer.write("</trkseg></trk></gpx>");
        } finally {
            progressDialog.dismiss();
            if (writer != null) writer.close();
        }
    }

    /**
     * Static and independent of any instance: it writes only the given list, with one ele element
     * per point and no per-point time.
     */
    public static void publishEleGpx(Context context, String outputFilePath, List<LatLngEle> mLatLngEleList) throws IOException {
        ProgressDialog progressDialog = showProgressDialog(context);
        File output = new File(outputFilePath);
        FileWriter writer = null;
        try {
            writer = new FileWriter(output);
            writer.write(XML_HEADER);
            writer.write(GPX_HEADER);
            writer.write("<metadata><name>");
            writer.write(NAME);
            writer.write("</name><time>");
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
            writer.write(sdf.format(new Date(System.currentTimeMillis())));
            writer.write("</time><author><name>ルートラボビューワで作成</name></author></metadata>\n");
            writer.write("<trk><trkseg>\n");
            for (LatLngEle latLngEle : mLatLngEleList) {
                writer.write("<trkpt lat=\"" + latLngEle.getLatLng().latitude + "\" lon=\"" + latLngEle.getLatLng().longitude + "\">\n");
                writer.write("<ele>");
                writer.write(String.valueOf(latLngEle.getEle()));
                writer.write("</ele>\n");
                writer.write("</trkpt>");
            }
            writer.write("</trkseg></trk></gpx>");
        } finally {
            progressDialog.dismiss();
            if (writer != null) writer.close();
        }
    }

    /**
     * Shows the dialog before returning; since it is cancelable, the user can close it with Back
     * while the file writing continues.
     */
    private static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("ファイル生成中です");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Inner class whose fields are package-private and read directly by the publish methods; time
     * 0 means "no timestamp".
     */
    private class TimeLatLng {
        long mTime;
        double mLatitude;
        double mLongitude;

        private TimeLatLng(long time, double latitude, double longitude) {
            mTime = time;
            mLatitude = latitude;
            mLongitude = longitude;
        }
    }
}
