/*
 * Keeps downloaded bitmaps in a process-wide map keyed by URL. getImage returns a cached bitmap,
 * or starts a background download and returns null, so callers must ask again later. initialize
 * has to run before the first getImage, which otherwise dereferences a null map. Each miss starts
 * its own task, so repeated requests made before a download finishes fetch the same URL again.
 */
package orz.kassy.latlonglabviewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
  private static final String TAG = "ImageCache";
  /**
   * Synchronized map, written from background threads and read from the caller thread.
   */
  private static Map<String, Bitmap> sHashMap;

  private static class DownloadTask extends AsyncTask<Void, Void, Void> {
    private final String mUrl;
    public DownloadTask(final String url) {
      super();
      mUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
      Bitmap img = null;
      try {
        img = getImage(mUrl);
        // An exception skips the put, so a failed URL stays uncached and the next getImage retries
        // it. A null bitmap from decodeStream is stored and reads as a miss.
        sHashMap.put(mUrl, img);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }

    private Bitmap getImage(final String url) throws IOException {
      Log.w(TAG, "get image : " + url);
      URL u = new URL(url);
      HttpURLConnection con = (HttpURLConnection) u.openConnection();
      BufferedInputStream bis = null;
      try {
        con.setRequestMethod("GET");
        con.connect();

        String mimeType = con.getHeaderField("Content-Type");
        Log.w(TAG, "mimetype : " + mimeType);
        // Responses whose Content-Type does not contain "image" are refused before decoding.
        if (mimeType == null || !mimeType.contains("image")) {
          throw new IOException("unknown mime type");
        }
        bis = new BufferedInputStream(con.getInputStream());

        // 受信したバイトデータをBitmapに変換
        final Bitmap img = BitmapFactory.decodeStream(bis);
        bis.close();
        return img;
      } finally {
        if (bis != null) bis.close();
        con.disconnect();
      }
    }
  }

  public static void initialize() {
    sHashMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
  }

  public static Bitmap getImage(final String url) {
    Log.w(TAG, "image cache : " + sHashMap.get(url));
    if (sHashMap.get(url) != null) {
      return sHashMap.get(url);
    } else {
      final DownloadTask task = new DownloadTask(url);
      task.execute();
      return null;
    }
  }
}
