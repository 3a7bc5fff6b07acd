/*
 * Runs as a started Android service that reads a route's points from a .ll or .kml file, fetches
 * an elevation for each point from the Google Elevation API in batches of 100, and writes the
 * points with their elevations to the file named in the intent. onStartCommand loads the points
 * and launches EleDownloadTask. The task's doInBackground requests each batch, sums the route's
 * total climb and stores it in the route's database row, while a progress notification tracks the
 * batches. onPostExecute removes the notification, reports success or failure to the callback a
 * bound client registered through the AIDL stub, and stops the service.
 */
package orz.kassy.latlonglabviewer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import orz.kassy.latlonglabviewer.db.LocalRouteDatabase;
import orz.kassy.latlonglabviewer.utils.AppUtils;
import orz.kassy.latlonglabviewer.xml.XmlParser;

public class EleDownloadService extends Service {
    private static final String TAG = "EleDownloadService";

    /**
     * Result codes returned by doInBackground and passed on to the registered callback's
     * onFinishDownload.
     */
    public static final int RESULT_FAILURE = 0;
    public static final int RESULT_SUCCESS = 1;

    private static final int NOTIFICATION_ID_DOWNLOAD = 0;
    /**
     * Intent extra keys: the name of the file holding the route's points (.ll or .kml), the
     * route's database id, and the name of the output file.
     */
    public static final String INTENT_EX_LATLNGLIST = "intent_ex_latlnglist";
    public static final String INTENT_EX_ID = "intent_ex_id";
    public static final String INTENT_EX_LLE_FILE = "intent_ex_lle_file";
    public static final String TMP_LL_FILE_NAME = "tmp.ll";
    // google elevation API
    private static final String ELE_URL = "https://maps.googleapis.com/maps/api/elevation/json?locations=enc:%s&key=YOUR_API_KEY";

    /**
     * Route points read in onStartCommand, and the same points paired with their fetched
     * elevations in request order.
     */
    private ArrayList<LatLng> mLatLngList;
    private ArrayList<LatLngEle> mLatLngEleList;
    /**
     * Assigned only through mStub by a bound client; onPostExecute calls it, if it is non-null,
     * when the download ends.
     */
    private IEleServiceCallbackInterface mCallback;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Route row id from INTENT_EX_ID; -1 means the extra was absent, which onStartCommand rejects.
     */
    private long mRouteId;
    private String mLleFileName;
    /**
     * Elevation of the previous point and the running sum of rises; only doInBackground updates
     * them, and it starts each route's sum from 0.
     */
    private float prevEle = 0;
    private float totalClimb = 0;


    /**
     * Loads the points named by INTENT_EX_LATLNGLIST, picking the parser by file suffix, checks
     * the inputs and starts the download; a null intent stops the service at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // init notification manager
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int ret = super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            Log.e(TAG, "intent null");
            stopSelf();
            return ret;
        }
        String llFileName = intent.getStringExtra(INTENT_EX_LATLNGLIST);
        /* set lat lng list */
        mLatLngList = new ArrayList<>();
        // A name ending in neither .ll nor .kml leaves the list empty, so the size check below
        // stops the service.
        if (llFileName.endsWith(".ll")) {
            AppUtils.openLlFile(this, llFileName, mLatLngList);
        } else if (llFileName.endsWith(".kml")) {
            XmlParser.parseKmlFile(this, llFileName, mLatLngList);
        }
        // init empty lat lng ele list
        mLatLngEleList = new ArrayList<>();

        // lle file name
        mLleFileName = intent.getStringExtra(INTENT_EX_LLE_FILE);
        // route id
        mRouteId = intent.getLongExtra(INTENT_EX_ID, -1);

        // A missing route id or an empty point list ends the service with no download and no
        // callback; START_NOT_STICKY tells the system not to recreate the service if it is killed.
        if (mLatLngList == null || mRouteId == -1 || mLatLngList.size() == 0) {
            Log.e(TAG, "service start error");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // Returns before the download finishes; the AsyncTask does the network work off the main
        // thread and stops the service when it is done.
        downloadEleData();

        return ret;
    }

    private void downloadEleData() {
        // start download
        Log.i(TAG, "list size = " + mLatLngList.size());
        // Must come before the task starts, because the task's progress updates use
        // mNotificationBuilder, which this call creates.
        showNotification();
        new EleDownloadTask().execute();
    }

    /**
     * Posts a determinate progress bar at 0 of 100 under NOTIFICATION_ID_DOWNLOAD; later updates
     * reuse the same builder and id, so they replace this notification instead of adding another.
     */
    private void showNotification() {
        Log.i(TAG, "show notification");
        mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        mNotificationBuilder.setSmallIcon(R.drawable.ic_get_app);
        mNotificationBuilder.setContentTitle("ルートラボビューワ");
        mNotificationBuilder.setContentText("国土地理院データベースから高度情報を取得中です");
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        mNotificationBuilder.setLargeIcon(bitmap);
        mNotificationBuilder.setProgress(100, 0, false);
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mNotificationBuilder.build());
    }

    private void deleteNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID_DOWNLOAD);
    }

    /**
     * Called from doInBackground after each batch, with a percent from 0 to 99.
     */
    private void setNotificationProgress(int progress) {
        mNotificationBuilder.setProgress(100, progress, false);
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD, mNotificationBuilder.build());
    }

    /**
     * Downloads elevations on a background thread and hands RESULT_SUCCESS or RESULT_FAILURE to
     * onPostExecute on the main thread.
     */
    private class EleDownloadTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                mLatLngEleList = new ArrayList<>();
                totalClimb = 0;
                // Splits the points into requests of 100: requestCount full batches plus one
                // partial batch. For 250 points that gives [0,100), [100,200) and [200,250). For
                // 200 points the last pass finds 100 * 2 == 200 and breaks, so no empty request is
                // sent.
                int requestCount = mLatLngList.size() / 100;
                int remainder = mLatLngList.size() % 100;
                List<LatLng> tmpList;
                for (int k = 0; k < requestCount + 1; k++) {
                    if (k < requestCount) {
                        tmpList = mLatLngList.subList(100 * k, 100 * (k + 1));
                    } else {
                        Log.i(TAG, "list size:" + mLatLngList.size());
                        Log.i(TAG, "100 * k:" + 100 * k);
                        if (100 * k == mLatLngList.size()) {
                            break;
                        }
                        tmpList = mLatLngList.subList(100 * k, mLatLngList.size());
                    }
                    // PolyUtil.encode turns the batch into the encoded polyline format that the
                    // enc: prefix in ELE_URL expects.
                    String reqUrl = String.format(ELE_URL, PolyUtil.encode(tmpList));
                    // Runs on the task's background thread; any exception thrown here reaches the
                    // outer catch and fails the task.
                    String result = AppUtils.getStringFromUrl(reqUrl);
                    ObjectMapper mapper = new ObjectMapper();
                    Map<String, ArrayList<Map<String, Object>>> itemMap = null;
                    try {
                        // Jackson reads the JSON into plain maps and lists, and only the results
                        // array is used. Result i of batch k is paired with point k * 100 + i, so
                        // the results must arrive in request order.
                        itemMap = mapper.readValue(result, Map.class);
                        ArrayList<Map<String, Object>> listItems = itemMap.get("results");
                        if (listItems.size() > 0) {
                            for (int i = 0; i < listItems.size(); i++) {
                                Double e = 0d;
                                Map<String, Object> temp = listItems.get(i);
                                try {
                                    // Jackson yields a Double for a fractional elevation but an
                                    // Integer for a whole number, so this cast can fail; the catch
                                    // then converts the Integer instead.
                                    e = (Double) temp.get("elevation");
                                } catch (ClassCastException ex) {
                                    e = 1.0d * (Integer) temp.get("elevation");
                                }
                                // The route's first point only sets prevEle, so rises are
                                // summed across batch boundaries too. Only upward steps count:
                                // 10, 15, 12, 20 adds 5 + 8 = 13.
                                if (k == 0 && i == 0) {
                                    prevEle = e.floatValue();
                                } else {
                                    if (e.floatValue() > prevEle) {
                                        totalClimb += e.floatValue() - prevEle;
                                    }
                                    prevEle = e.floatValue();
                                }
                                LatLngEle item = new LatLngEle(mLatLngList.get(k * 100 + i).latitude,
                                        mLatLngList.get(k * 100 + i).longitude,
                                        e.floatValue());
                                mLatLngEleList.add(item);
                            }
                        }
                    } catch (IOException e) {
                        // A response that fails to parse would leave that batch's points out of
                        // the file, so the task fails without writing it.
                        e.printStackTrace();
                        return RESULT_FAILURE;
                    }
                    // Progress is the share of passes finished before this one: with requestCount
                    // 2 the updates read 0, 33 and 66, and onPostExecute then removes the
                    // notification.
                    setNotificationProgress(100 * k / (requestCount + 1));
                }
                // The output file and the route's total_climb column are written only after every
                // batch has been processed.
                AppUtils.writeToFile(EleDownloadService.this, mLleFileName, mLatLngEleList);
                // update db
                LocalRouteDatabase localdb = new LocalRouteDatabase(EleDownloadService.this);
                ContentValues values = new ContentValues();
                values.put("total_climb", totalClimb);
                localdb.update(mRouteId, values);
                localdb.close();
            } catch (Exception e) {
                e.printStackTrace();
                return RESULT_FAILURE;
            }
            return RESULT_SUCCESS;
        }

        /**
         * Runs on the main thread after doInBackground; the notification is cleared and the
         * service is stopped even if the callback throws RemoteException.
         */
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            deleteNotification();
            // callback
            if (mCallback != null) {
                Log.i(TAG, "callback onFinishDownload call");
                try {
                    mCallback.onFinishDownload(integer);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            stopSelf();
        }
    }

    private IBinder mBinder = new MyBinder();

    /**
     * Bound clients receive the AIDL stub, through which they register the callback that gets the
     * download result.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "service onBind");
        return mStub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Gives an in-process caller direct access to this service instance through getService.
     */
    public class MyBinder extends Binder {
        EleDownloadService getService() {
            return EleDownloadService.this;
        }
    }

    /**
     * Holds one callback at a time: registering again replaces the current one, and unregistering
     * clears it whatever callback is passed.
     */
    private IEleServiceAidlInterface.Stub mStub = new IEleServiceAidlInterface.Stub() {
        @Override
        public void registerCallback(IEleServiceCallbackInterface callback) throws RemoteException {
            Log.d(TAG, "registerCallback");
            mCallback = callback;
        }

        @Override
        public void unregisterCallback(IEleServiceCallbackInterface callback) throws RemoteException {
            Log.i(TAG, "unregisterCallback");
            mCallback = null;
        }
    };
}
