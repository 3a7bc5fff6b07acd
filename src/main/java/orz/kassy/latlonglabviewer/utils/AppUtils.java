/*
 * Static helpers for the route viewer, sharing no mutable state. Route and spot lists are stored
 * as Java-serialized objects under the app's files directory. Every reader goes through
 * openObjectStream, which checks each class against isAcceptedClass before it is loaded, while
 * writeToFile and saveLatLngEleList write with a plain ObjectOutputStream. Other helpers fetch
 * HTTP bodies into a string or a file, parse degree/minute/second text, move a map position by a
 * screen distance measured on the GoogleMap projection, and pick a route's extreme points, from
 * which getTurningPoint chooses one.
 */
package orz.kassy.latlonglabviewer.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orz.kassy.latlonglabviewer.LatLngEle;
import orz.kassy.latlonglabviewer.LatLngName;

public class AppUtils {

  /**
   * Codes for where a route came from; each value is a distinct int from 0 to 6.
   */
  public static final int ROUTE_FROM_NONE = 0;
  public static final int ROUTE_FROM_LATLONGLAB = 1;
  public static final int ROUTE_FROM_GOOGLEMYMAP = 2;
  public static final int ROUTE_FROM_RUNTASTIC = 3;
  public static final int ROUTE_FROM_LOCAL_CREATE = 4;
    // 新規ルート作成
  public static final int ROUTE_FROM_LOCAL_REVERSE = 5;
    // 逆回り用新規ルート
  public static final int ROUTE_FROM_RIDEWITHGPS = 6;
    // ride with gpsルート登録

  private static final String TAG = "AppUtils";

  /**
   * Any class whose name starts with this prefix passes the read check, so the app's own
   * serialized types, such as LatLngEle and LatLngName, must stay under this package.
   */
  private static final String APP_PACKAGE_PREFIX = "orz.kassy.latlonglabviewer.";

  /**
   * Exact names allowed besides the app's own classes. Number and Enum are listed because a stream
   * carries the descriptors of superclasses too, and each one is checked when a Double or an enum
   * constant is read.
   */
  private static final List<String> ACCEPTED_CLASSES = Arrays.asList(
      "java.util.ArrayList", "java.lang.String", "java.lang.Number",
      "java.lang.Double", "java.lang.Float", "java.lang.Integer",
      "java.lang.Long", "java.lang.Short", "java.lang.Byte",
      "java.lang.Boolean", "java.lang.Character", "java.lang.Enum");

  /**
   * Array names are unwrapped first. "[Ljava.lang.String;" loses its brackets, its L and its
   * semicolon and is checked as java.lang.String. "[[I" ends as the one-letter "I", a primitive
   * element type, which is accepted. Names that are not arrays are matched as they are.
   */
  private static boolean isAcceptedClass(String name) {
    String n = name;
    boolean isArray = false;
    while (n.startsWith("[")) {
      n = n.substring(1);
      isArray = true;
    }
    if (isArray) {
      if (n.length() == 1) {
        return true;
      }
      if (n.startsWith("L") && n.endsWith(";")) {
        n = n.substring(1, n.length() - 1);
      }
    }
    // The prefix test also accepts nested classes of the app's own classes, because their names
    // keep the outer name before a dollar sign.
    return ACCEPTED_CLASSES.contains(n) || n.startsWith(APP_PACKAGE_PREFIX);
  }

  private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
    // resolveClass runs for each class descriptor before any object of that class is built, so a
    // rejected name stops the read early. InvalidClassException is an IOException and reaches
    // callers as such.
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException {
        if (!isAcceptedClass(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in file");
        }
        return super.resolveClass(desc);
      }
    };
  }

  /**
   * Copies what getLatLng returns for each element, in list order, into a new list of the same
   * size.
   */
  public static ArrayList<LatLng> getLatLngList
    (ArrayList<LatLngEle> mLatLngEle) {

    ArrayList<LatLng> mLatLngList = new ArrayList<LatLng>();
    for (int i = 0; i < mLatLngEle.size(); i++) {
      LatLngEle latLngEle = mLatLngEle.get(i);
      mLatLngList.add(latLngEle.getLatLng());
    }

    return mLatLngList;
  }

  /**
   * Reads a list written by saveLatLngEleList from the files directory. A missing file throws
   * FileNotFoundException from the stream constructor, and the file stream is closed in finally
   * even when readObject fails. The cast is unchecked, so a list holding other allowed types fails
   * only when an element is used.
   */
  @SuppressWarnings("unchecked")
  public static ArrayList<LatLngEle> openLleFile(Context context, String fileName)
      throws ClassNotFoundException, IOException {
    File inputFile = new File(context.getFilesDir() + "/" + fileName);
    FileInputStream fis = new FileInputStream(inputFile);
    ArrayList<LatLngEle> mLatLngEle;
    try {
      Log.i(TAG, "chk1");
      ObjectInputStream inputObject = openObjectStream(fis);
      Log.i(TAG, "chk2");
      mLatLngEle = (ArrayList) inputObject.readObject();
      Log.i(TAG, "chk3");
      inputObject.close();
    } finally {
      fis.close();
    }
    Log.i(TAG, "chk4");

    Log.i(TAG, "read mLatLngEle size = " + mLatLngEle.size());
    // An empty list is reported as FileNotFoundException, so callers treat it like a missing file.
    if (mLatLngEle == null || mLatLngEle.size() == 0) {
      throw new FileNotFoundException();
    }
    return mLatLngEle;
  }

  @SuppressWarnings("unchecked")
  public static ArrayList<LatLngName> openSpotFile(Context context, String fileName)
      throws ClassNotFoundException, IOException {

    // A null name is refused before the path is built, with the same exception as a missing file.
    if (fileName == null) {
      throw new FileNotFoundException();
    }
    File inputFile = new File(context.getFilesDir() + "/" + fileName);
    FileInputStream fis = new FileInputStream(inputFile);
    ArrayList<LatLngName> mSpotList;
    try {
      ObjectInputStream inputObject = openObjectStream(fis);
      mSpotList = (ArrayList) inputObject.readObject();
      inputObject.close();
    } finally {
      fis.close();
    }

    Log.i(TAG, "read spotList size = " + mSpotList.size());
    if (mSpotList == null || mSpotList.size() == 0) {
      throw new FileNotFoundException();
    }
    return mSpotList;
  }

  // XX/YY/ZZ(度/分/秒)形式を度に変換
  public static double convert60StringToDouble(String latLng) {
    // Expects exactly degrees/minutes/seconds: "35/30/36" gives 35 + 30/60 + 36/3600 = 35.51. With
    // fewer than two slashes, substring gets a negative index and throws.
    int firstSlash = latLng.indexOf("/");
    int secondSlash = latLng.indexOf("/", firstSlash + 1);
    return Double.parseDouble(latLng.substring(0, firstSlash)) +
            Double.parseDouble(latLng.substring(firstSlash + 1,
                    secondSlash)) / 60.0 +
            Double.parseDouble(latLng.substring(secondSlash + 1,
                    latLng.length())) / 3600.0;

  }


  public static LatLng getLatLngFromString60(String sLatLng) {
    // Splits at the first comma into latitude and longitude: "35/30/36,139/45/0" gives (35.51,
    // 139.75). Without a comma, substring(0, -1) throws.
    int comma = sLatLng.indexOf(",");
    String sLat = sLatLng.substring(0, comma);
    String sLng = sLatLng.substring(comma + 1, sLatLng.length());

    double latd = 0;
    double lngd = 0;

    latd = convert60StringToDouble(sLat);
    lngd = convert60StringToDouble(sLng);
    Log.i(TAG, "latlng : " + latd + ", " + lngd);
    return new LatLng(latd, lngd);
  }

  /**
   * Overwrites the named file in the files directory. Any failure is only logged, so callers get
   * no signal that the write did not happen.
   */
  public static void writeToFile(Context context, String fileName,
                                 Serializable object) {
    try {
      Log.i(TAG, "write file to " + fileName);
      File outputFile = new File(context.getFilesDir() + "/" + fileName);
      FileOutputStream fos = new FileOutputStream(outputFile);
      ObjectOutputStream filePutObject = new ObjectOutputStream(fos);

      filePutObject.writeObject(object);
      filePutObject.close();
    } catch (Exception e) {
      Log.w(TAG, "File write error");
    }

  }

  /**
   * InputStreamからテキストデータを取得する
   */
  public static String getStringFromInputStream(InputStream is) {

    // readLine strips line endings, so lines are joined with no separator: "a\nb" becomes "ab".
    // Bytes are decoded with the platform default charset. Closing the reader also closes the
    // given stream, and an IOException yields null.
    BufferedInputStream bis = null;
    BufferedReader br = null;
    try {
      bis = new BufferedInputStream(is);
      br = new BufferedReader(new InputStreamReader(bis));

      StringBuilder result = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) {
        result.append(line);
      }
      br.close();
      bis.close();
      return result.toString();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Performs a blocking GET and returns the body as one string. It returns null on any
   * IOException, including a malformed URL and an error status, for which HttpURLConnection's
   * getInputStream throws. Because it is synchronous, it cannot run on Android's main thread.
   */
  public static String getStringFromUrl(String url) {
    String result = null;
    HttpURLConnection con = null;
    try {
      Log.w(TAG, "chk 1");
      URL u = new URL(url);
      Log.i(TAG, "URL access : " + u);
      con = (HttpURLConnection) u.openConnection();
      Log.w(TAG, "chk 2");
      con.setRequestMethod("GET");
      Log.w(TAG, "chk 2.5");
      con.connect();
      Log.w(TAG, "chk 3");
      final InputStream in = con.getInputStream();
      Log.w(TAG, "chk 4");
      result = getStringFromInputStream(in);
      Log.i(TAG, "  response : " + result);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (con != null) con.disconnect();
    }

    return result;
  }

  /**
   * Streams the GET response body into the named file in 1024-byte chunks and returns true only
   * after the whole body is written. Any failure is printed and returns false. Once the target
   * file is opened, it has already been created or truncated.
   */
  public static boolean writeFileFromUrl(Context context, String fileName,
                                         String url) {

    HttpURLConnection con = null;
    BufferedInputStream bis = null;
    FileOutputStream fos = null;
    try {
      URL u =
          new URL(url);
      con = (HttpURLConnection) u.openConnection();
      con.setRequestMethod("GET");
      con.connect();

      bis = new BufferedInputStream(con.getInputStream());

      File inputFile = new File(context.getFilesDir() + "/" + fileName);
      fos = new FileOutputStream(inputFile);

      int readBytes;
      final byte[] buffer = new byte[1024];
      while ((readBytes = bis.read(buffer)) != -1) {
        fos.write(buffer, 0, readBytes);
      }
      fos.flush();
      fos.close();
      bis.close();
      return true;
    } catch (MalformedURLException e) {
      e.printStackTrace();
      return false;
    } catch (ProtocolException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      // On the success path the streams were already closed and closing them again is harmless.
      // This block closes them when an exception skipped those calls.
      try {
        if (fos != null) fos.close();
        if (bis != null) bis.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      if (con != null) con.disconnect();
    }

  }

  /**
   * Turns a vertical screen distance of offset pixels into a ground distance and heading by
   * projecting two points on the left edge, then moves center by that vector. A positive offset
   * measures downward on screen and a negative one measures upward over the same length. An offset
   * of 0 returns center.
   */
  public static LatLng getOffsetLatLng(GoogleMap gMap,
                                 LatLng center,
                                 int offset) {
    Projection mProjection = gMap
            .getProjection();
    double diffMeter = 0;
    double diffAngle = 0;
    if (offset >= 0) {
      final Point pos0 = new Point(0, 0);
      final Point pos1 = new Point(0, offset);
      diffMeter = SphericalUtil.computeDistanceBetween(
              mProjection.fromScreenLocation(pos0),
              mProjection.fromScreenLocation(pos1));
      diffAngle = SphericalUtil.computeHeading(
              mProjection.fromScreenLocation(pos0),
              mProjection.fromScreenLocation(pos1));
    } else {
      final Point pos0 = new Point(0, -offset);
      final Point pos1 = new Point(0, 0);
      diffMeter = SphericalUtil.computeDistanceBetween(
              mProjection.fromScreenLocation(pos0),
              mProjection.fromScreenLocation(pos1));
      diffAngle = SphericalUtil.computeHeading(
              mProjection.fromScreenLocation(pos0),
              mProjection.fromScreenLocation(pos1));
    }
    return SphericalUtil.computeOffset(center, diffMeter, diffAngle);
  }

  /**
   * Measures the vector from the bottom middle of a width x height view up to two-thirds of its
   * height and moves center by it; a height of 900 uses y=900 and y=600. Distance and heading come
   * from the current projection, so the result changes with zoom, tilt and bearing.
   */
  public static LatLng getTiltOffsetLatLng(GoogleMap gMap,
                                           int width, int height, LatLng center) {
    Projection mProjection = gMap
            .getProjection();
    final Point pos0 = new Point(width / 2, height * 2 / 3);
    final Point pos1 = new Point(width / 2, height);

    double diffMeter = SphericalUtil.computeDistanceBetween(
            mProjection.fromScreenLocation(pos1),
            mProjection.fromScreenLocation(pos0));
    double diffAngle = SphericalUtil.computeHeading(
            mProjection.fromScreenLocation(pos1),
            mProjection.fromScreenLocation(pos0));
    Log.i(TAG, "diffMeter : " + diffMeter + ", diffAngle : " + diffAngle);
    LatLng offsetPos =
            SphericalUtil.computeOffset(center, diffMeter, diffAngle);
    Log.i(TAG, "diff lat:" + offsetPos.latitude +
            ", lng:" + offsetPos.longitude);
    return offsetPos;
  }

  /**
   * With offset 0, the two points match those of the three-argument version.
   */
  public static LatLng getTiltOffsetLatLng(GoogleMap gMap,
                            int width, int height, LatLng center, int offset) {
    Projection mProjection = gMap
            .getProjection();
    // Same as above within a band inset by offset at top and bottom: height 900, offset 50 gives
    // y=583 and y=850.
    final Point pos0 = new Point(width / 2, (height - offset * 2) * 2 / 3 + offset);
    final Point pos1 = new Point(width / 2, height - offset);

    double diffMeter = SphericalUtil.computeDistanceBetween(
            mProjection.fromScreenLocation(pos1),
            mProjection.fromScreenLocation(pos0));
    double diffAngle = SphericalUtil.computeHeading(
            mProjection.fromScreenLocation(pos1),
            mProjection.fromScreenLocation(pos0));
    Log.i(TAG, "diffMeter : " + diffMeter + ", diffAngle : " + diffAngle);
    LatLng offsetPos =
            SphericalUtil.computeOffset(center, diffMeter, diffAngle);
    Log.i(TAG, "diff lat:" + offsetPos.latitude + ", lng:" + offsetPos.longitude);
    return offsetPos;
  }

  /**
   * Returns the top of the window's visible display frame in pixels on Lollipop and later, and 0
   * on older versions.
   */
  public static int getStatusBarHeight(Activity activity) {
    Rect rect;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      rect = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      return rect.top;
    } else {
      return 0;
    }
  }

  // 列の各偏端点id
  public static int[] getEdgePoint(List<LatLng> mLatLng) {
    // 東西南北
    int cornerTurnPoint[] = new int[]{0, 0, 0, 0};
    // 最大緯度, 最小緯度, 最小経度, 最大経度
    double cornerValueEnum[] = new double[]{-Double.MAX_VALUE,
        Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
    // Returns indices {east, west, south, north}: greatest longitude, least longitude, least
    // latitude, greatest latitude. The non-strict comparisons let later points win ties, so for
    // latitudes 1, 3, 3 north is index 2. An empty list leaves all four at 0.
    for (int j = 0; j < mLatLng.size(); j++) {
      if (cornerValueEnum[0] <= mLatLng.get(j).latitude) {
        cornerValueEnum[0] = mLatLng.get(j).latitude;
        cornerTurnPoint[3] = j;
      }
      if (cornerValueEnum[3] <= mLatLng.get(j).longitude) {
        cornerValueEnum[3] = mLatLng.get(j).longitude;
        cornerTurnPoint[0] = j;
      }
      if (cornerValueEnum[1] >= mLatLng.get(j).latitude) {
        cornerValueEnum[1] = mLatLng.get(j).latitude;
        cornerTurnPoint[2] = j;
      }
      if (cornerValueEnum[2] >= mLatLng.get(j).longitude) {
        cornerValueEnum[2] = mLatLng.get(j).longitude;
        cornerTurnPoint[1] = j;
      }
    }
    Log.i(TAG, "east : " + cornerTurnPoint[0] + ", west : " + cornerTurnPoint[1] +
        ", south : " + cornerTurnPoint[2] + ", north : " + cornerTurnPoint[3]);
    return cornerTurnPoint;
  }

  // 始点からもっとも離れた偏端点をターニングポイントとする
  public static int getTurningPoint(List<LatLng> mLatLng) {

    // Among the four extreme points, returns the index of the one farthest from the first point by
    // great-circle distance. On ties, the strict > keeps the earlier of east, west, south and
    // north. An empty list makes get(0) throw.
    int[] cornerTurnPoint = getEdgePoint(mLatLng);

    double centerDistance[] = {0, 0, 0, 0};

    LatLng center = mLatLng.get(0);
    centerDistance[0] = SphericalUtil.computeDistanceBetween(center,
            mLatLng.get(cornerTurnPoint[0]));
    centerDistance[1] = SphericalUtil.computeDistanceBetween(center,
            mLatLng.get(cornerTurnPoint[1]));
    centerDistance[2] = SphericalUtil.computeDistanceBetween(center,
            mLatLng.get(cornerTurnPoint[2]));
    centerDistance[3] = SphericalUtil.computeDistanceBetween(center,
            mLatLng.get(cornerTurnPoint[3]));
    int maxId = 0;
    for (int i = 1; i < centerDistance.length; i++) {
      if (centerDistance[i] > centerDistance[maxId]) {
        maxId = i;
      }
    }
    return cornerTurnPoint[maxId];
  }

  public static void saveLatLngEleList(Context context,
                                       String fileName,
                                       ArrayList<LatLngEle> latLngEleList)
          throws IOException {
    // Overwrites the file with the whole list as one serialized object, the format that
    // openLleFile and openLlFile read back. IOException reaches the caller, and the file stream is
    // closed in finally.
    File file =
            new File(context.getFilesDir() + "/" + fileName);
    FileOutputStream fos = new FileOutputStream(file);
    try {
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(latLngEleList);
      oos.close();
    } finally {
      fos.close();
    }
  }

  /**
   * Appends the stored positions to the caller's list instead of returning one. Every error is
   * printed and swallowed, so callers see a failure only as a list that did not grow.
   */
  @SuppressWarnings("unchecked")
  public static void openLlFile(Context context,
                                String fileName,
                                ArrayList<LatLng> mLatLng) {
    FileInputStream fis = null;
    try {
      File inputFile = new File(context.getFilesDir() + "/" + fileName);
      fis = new FileInputStream(inputFile);
      ObjectInputStream inputObject = openObjectStream(fis);

      ArrayList<LatLngEle> mLatLngEle = (ArrayList) inputObject.readObject();
      if (mLatLngEle == null || mLatLngEle.size() == 0) {
        return;
      }
      for (int i = 0; i < mLatLngEle.size(); i ++) {
        mLatLng.add(mLatLngEle.get(i).getLatLng());
      }
      Log.i(TAG, "read mLatLng size = " + mLatLng.size());
      if (mLatLng.size() == 0) {
        throw new FileNotFoundException();
      }
      inputObject.close();
    } catch (ClassNotFoundException | IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (fis != null) fis.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Copies src to dst byte for byte in 1024-byte chunks, overwriting dst. If dst cannot be opened,
   * src is still closed in finally and the exception propagates.
   */
  public static void copyFile(File src, File dst) throws IOException {
    InputStream in = new FileInputStream(src);
    OutputStream out = null;
    try {
      out = new FileOutputStream(dst);

      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      in.close();
      if (out != null) out.close();
    }
  }
}
