/*
 * Reads a route file from the app's private files directory with an XML pull parser, appends the
 * route's points to caller-supplied lists and stores derived totals on the current route's
 * database row. parseKmlFile takes points from coordinates text inside LineString elements and
 * sums the great-circle distance between consecutive points. parseGpxFile takes trkpt attributes
 * and ele text, summing both distance and elevation gain. Each method then writes its totals with
 * LocalRouteDatabase.update and closes the database, and the input stream is closed in finally. An
 * exception during parsing is logged and skips the database write, while points already appended
 * stay in the lists.
 */
package orz.kassy.latlonglabviewer.xml;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import orz.kassy.latlonglabviewer.LatLngEle;
import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.utils.PrefUtils;

public class XmlParser {
    private static final String TAG = "XmlParser";

    /**
     * Appends each parsed point to arrLatlng in file order and saves the summed length under
     * "total_length". The file is the files directory plus "/" plus filename, so filename is
     * relative to that directory.
     */
    public static void parseKmlFile(Context context, String filename, ArrayList<LatLng> arrLatlng){
        XmlPullParser parser = Xml.newPullParser();
        FileInputStream fis = null;

        try {
            File file = new File(context.getFilesDir() + "/" + filename);
            fis = new FileInputStream(file);
            parser.setInput(fis, "utf-8");
        }catch(XmlPullParserException e){
            Log.d("XmlPullParserSample", "Error1");
            e.printStackTrace();
        }catch(IOException e){
            Log.d("XmlPullParserSample", "Error2");
            e.printStackTrace();
        }

        try {
            int eventType = parser.getEventType();
            // Text is read only while both flags are true, so coordinates outside a LineString,
            // such as those of a Point placemark, are ignored.
            boolean coordFlag = false;
            boolean lineStringFlag = false;
            double lat   = 0;
            double lng   = 0;
            double prevLat   = 0;
            double prevLng   = 0;
            // Running sum in meters, the unit SphericalUtil.computeDistanceBetween returns.
            double totalLength = 0.0;
            ArrayList<LatLng> arrLatLng = arrLatlng;

            while (eventType != XmlPullParser.END_DOCUMENT){
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        if (arrLatLng.size() == 0){
                            arrLatLng = null;
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        // set LineString flag if it is found
                        if (parser.getName().equals("LineString")) {
                            lineStringFlag = true;
                        }
                        // set coordinates flag if it is found
                        if (parser.getName().equals("coordinates")) {
                            coordFlag = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("LineString")) {
                            lineStringFlag = false;
                        }else if (parser.getName().equals("coordinates")){
                            coordFlag = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Extract coordinates only inside LineString/coordinates
                        if (coordFlag && lineStringFlag) {
                            // get lat lng from kml format ("lng,lat[,alt]" separated by spaces, tabs or newlines)
                            String[] str = parser.getText().split("\\s+",-1);
                            int cntPoint = 0;
                            for (int i = 0;i < str.length;i++){
                                try {
                                    // KML puts longitude first, so index 1 is latitude and index 0
                                    // is longitude: "139.70,35.68,0" gives lat 35.68 and lng
                                    // 139.70. Values pass through float before widening to double,
                                    // keeping about seven significant digits.
                                    lat   = Float.parseFloat(str[i].split(",")[1]);
                                    lng   = Float.parseFloat(str[i].split(",")[0]);
                                    // length
                                    if (cntPoint > 0){
                                        LatLng p0 = new LatLng(prevLat, prevLng);
                                        LatLng p1 = new LatLng(lat, lng);
                                        double len = SphericalUtil.computeDistanceBetween(p0, p1);
                                        totalLength += len;

                                    }
                                }catch(Exception e){
                                    // skip tokens that are not coordinates
                                    continue;
                                }
                                // A failure here is swallowed, and the point still becomes the
                                // previous point for the next distance step.
                                try {
                                    // add
                                    arrLatLng.add(new LatLng(lat, lng));
                                }catch(Exception e){

                                }

                                ++cntPoint;
                                prevLat = lat;
                                prevLng = lng;
                            }
                        }
                        break;
                }// end switch
                eventType = parser.next();
            }// end while
            // Reached only if the loop finished without an exception; the length is stored even
            // when no points were found, as 0.0.
            LocalRouteDatabase hDb = new LocalRouteDatabase(context);
            long routeId = PrefUtils.loadPrefRouteRowId(context);
            ContentValues values = new ContentValues();
            Log.i(TAG, "totalLength = " + totalLength);
            values.put("total_length", totalLength);

            hDb.update(routeId, values);
            hDb.close();


        }catch(Exception e){
            android.util.Log.e("error", "例外出力", e);
        }finally{
            try {
                if (fis != null) fis.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Appends every trkpt position to arrLatlng and every ele value, paired with the position of
     * the latest trkpt, to arrLatlngEle. It then saves "total_climb" and "total_length" on the
     * current route row.
     */
    public static void parseGpxFile(Context context, String filename, ArrayList<LatLng> arrLatlng, ArrayList<LatLngEle> arrLatlngEle){
        Log.w(TAG, "parseGpxFile");
        XmlPullParser parser = Xml.newPullParser();
        FileInputStream fis = null;

        try {
            File file = new File(context.getFilesDir() + "/" + filename);
            fis = new FileInputStream(file);
            parser.setInput(fis, "utf-8");
        }catch(XmlPullParserException e){
            Log.d("XmlPullParserSample", "Error1");
        }catch(IOException e){
            Log.d("XmlPullParserSample", "Error2");
            e.printStackTrace();
            // Shown only when opening the file fails; execution still continues into the parsing
            // block below.
            Toast.makeText(context, "まずルートのダウンロードをして下さい", Toast.LENGTH_LONG).show();
        }

        try {
            int eventType       = parser.getEventType();
            // eleFlag is true only right after an ele start tag, so the next text event is taken
            // as that elevation; any other start tag clears it.
            boolean eleFlag     = false;

            float   ele         = 0.0f, preEle = 0.0f;
            float   totalClimb  = 0.0f;
            double  lat         = 0.0f;
            double  lng         = 0.0f;
            double  prevLat     = 0.0f;
            double  prevLng     = 0.0f;
            double  totalLength = 0.0f;

            int  cntEle     = 0;
            int  cntTrk     = 0;
            while (eventType != XmlPullParser.END_DOCUMENT){
                switch(eventType){
                    // DO NOT HAVE REALLY DATA
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // track point: read position and add up the length
                        if (parser.getName().equals("trkpt")) {
                            // A missing lat or lon attribute makes parseFloat receive null and
                            // throw, which ends the loop through the outer catch and skips the
                            // database write.
                            lat = Float.parseFloat(parser.getAttributeValue(null, "lat"));
                            lng = Float.parseFloat(parser.getAttributeValue(null, "lon"));
                            LatLng latLng = new LatLng(lat, lng);
                            // The first track point only sets the previous position; each later
                            // one adds its distance in meters from the one before. cntTrk never
                            // resets, so distances join across all trkseg and trk elements: points
                            // A, B, C add d(A,B) + d(B,C).
                            if (cntTrk > 0) {
                                LatLng p0 = new LatLng(prevLat, prevLng);
                                LatLng p1 = new LatLng(lat, lng);
                                double len = SphericalUtil.computeDistanceBetween(p0, p1);
                                totalLength += len;
                            }
                            ++cntTrk;
                            arrLatlng.add(latLng);
                            prevLat = lat;
                            prevLng = lng;
                        }
                        eleFlag = parser.getName().equals("ele");
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // Extract float value from ele tag if flag is true
                        if (eleFlag) {
                            // Non-numeric text throws NumberFormatException here, with the same
                            // effect as a bad trkpt attribute.
                            ele = Float.parseFloat(parser.getText());
                            arrLatlngEle.add(new LatLngEle(lat, lng, ele));
                            // Only increases are summed, so descents never reduce the climb:
                            // elevations 10, 15, 12, 20 give 5 + 8 = 13.
                            if (cntEle >= 1){
                                if (ele > preEle){
                                    float rise = ele - preEle;
                                    totalClimb += rise;
                                }
                            }
                            ++ cntEle;
                            preEle = ele;
                            eleFlag = false;
                        }
                        break;
                }// end switch
                eventType = parser.next();
            }// end while
            // The row is chosen by the id stored in preferences; filename plays no part in
            // choosing it.
            LocalRouteDatabase hDb = new LocalRouteDatabase(context);
            long routeId = PrefUtils.loadPrefRouteRowId(context);
            ContentValues values = new ContentValues();
            Log.i(TAG, "totalClimb = " + totalClimb + " totalLength = " + totalLength);
            values.put("total_climb", totalClimb);
            values.put("total_length", totalLength);

            hDb.update(routeId, values);
            hDb.close();

        }catch(Exception e){
            android.util.Log.e("error", "例外出力", e);
        }finally{
            try {
                // Runs on both the success and failure paths; fis stays null if the file could not
                // be opened.
                if (fis != null) fis.close();
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }
}
