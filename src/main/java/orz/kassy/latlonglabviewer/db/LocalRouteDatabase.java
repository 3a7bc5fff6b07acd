/*
 * Keeps a SQLite table of saved routes. Each row points at route files such as GPX, LLE, bitmap
 * and spot files, using paths relative to the app's files directory. The constructor opens the
 * database through the nested helper, which creates the table, or on upgrade from an older version
 * moves old files into the routes directory and rewrites their paths in place. Instance methods
 * insert, query, mark or unmark favorites, update and delete rows, and delete also removes the
 * row's files. The static insert writes a GPX file for a point list and records it in one call.
 */
package orz.kassy.latlonglabviewer.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import orz.kassy.latlonglabviewer.LatLngEle;
import orz.kassy.latlonglabviewer.utils.AppUtils;
import orz.kassy.latlonglabviewer.utils.PrefUtils;
import orz.kassy.latlonglabviewer.xml.XmlBuilder;

public class LocalRouteDatabase {

	/*
	 * データベース関連定義
	 */
	private static final String TAG = "Database";
	/**
	 * Used by delete to turn the stored relative paths into files under the files directory.
	 */
	private Context mContext;

	/**
	 * Stored paths begin with this name, e.g. "routes/1000.gpx", and resolve against getFilesDir.
	 */
	public static final String ROUTES_DIR = "routes";
	public static final String GPX_EXTENSION = ".gpx";

	private static final String ROUTE_TABLE = "local_route_table";
	/**
	 * ROUTE_TITLE, XML_FILE, ROUTE_FROM, ROUTE_URL and DATE are NOT NULL in the table, so every
	 * insert must supply them. The other columns may be left empty.
	 */
	public interface LRDataColumns extends BaseColumns {
        /**ルートの名前*/
        public static final String ROUTE_TITLE = "route_title";
        /**ルートへのパス*/
        public static final String XML_FILE = "xml_file";
        /**LLEラインへのパス*/
        public static final String LLE_FILE = "lle_file";
        // ルートの取得元を表す種別コード
        public static final String ROUTE_FROM = "route_from";
        // ルートをダウンロードするとき用のURL
        public static final String ROUTE_URL = "route_url";

        /**スポットファイルへのパス*/
        public static final String SPOT_FILE = "spot_file";
        
        // 以下は計算結果
        public static final String TOTAL_CLIMB = "total_climb";
        public static final String MAX_CLIMB = "max_climb";
        public static final String TOTAL_LENGTH = "total_length";
        

        public static final String BITMAP_BLOB = "bmp_blob";
        public static final String BITMAP_FILE = "bmp_file";
        public static final String DATE = "date";
        // 1ならばお気に入り
        public static final String FAVORITE = "favorite";
    }


	/*
	 * SQLite3データベースのヘルパークラス
	 */
	private static class RouteDbHelper extends SQLiteOpenHelper {
		private static final String TAG = "Database";
		private static final String DATABASE_NAME = "local_route.db";
		/**
		 * Opening a database older than 10 runs onUpgrade, which keeps the table and only moves
		 * files.
		 */
		private static final int DATABASE_VERSION = 10;

		private final Context mContext;
	    /**
	     * Shown only during the upgrade from version 8 or older, and dismissed when the move loop
	     * ends.
	     */
	    private ProgressDialog mProgressDialog;
		/**
		 * テーブル作成SQL
		 */
		private static final String DATABASE_CREATE = "create table "
			+ ROUTE_TABLE + " (_id integer primary key autoincrement, "
			+ LRDataColumns.ROUTE_TITLE + " text not null,"
			+ LRDataColumns.XML_FILE + " text not null,"
			+ LRDataColumns.LLE_FILE + " text,"
			+ LRDataColumns.ROUTE_FROM + " integer not null,"
			+ LRDataColumns.ROUTE_URL + " text not null,"
			+ LRDataColumns.TOTAL_CLIMB + " real,"
			+ LRDataColumns.MAX_CLIMB + " real,"
			+ LRDataColumns.TOTAL_LENGTH + " real,"
			+ LRDataColumns.BITMAP_BLOB + " blob,"
			+ LRDataColumns.BITMAP_FILE + " text,"
			+ LRDataColumns.DATE + " integer not null,"
			+ LRDataColumns.FAVORITE + " integer, "
			+ LRDataColumns.SPOT_FILE + " text );";

		public RouteDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Log.i(TAG, "database version:" + DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "database oncreate");
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There are two upgrade paths: version 8 or older moves all four file kinds, and
			// version 9 moves only spot files. Neither changes the schema, so the table and its
			// rows are kept.
			if(oldVersion <= 8){
		        mProgressDialog = new ProgressDialog(mContext);
	            mProgressDialog.setTitle("アップデート中");
	            mProgressDialog.setMessage("アプリのアップデートに伴い、データを整理しています。少しお待ち下さい。（１回だけです）");
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            mProgressDialog.show();
				// 古いファイルをroutesディレクトリに移動し、
				// 各行のファイルパスを移動先に更新する
				File root = new File(mContext.getFilesDir(), ROUTES_DIR);
				// The routes directory has to exist before any move, since File.renameTo does not
				// create missing parent directories.
				root.mkdirs();
				Cursor cursor = db.query(ROUTE_TABLE, null, null, null, null, null, "_id DESC");
				boolean requery = cursor.moveToFirst();
				while (requery) {
					String xmlFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.XML_FILE));
					String lleFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.LLE_FILE));
					String bmpFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.BITMAP_FILE));
					String spotFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.SPOT_FILE));
					long rowIndex = cursor.getLong(cursor.getColumnIndex(LRDataColumns._ID));
					long date = cursor.getLong(cursor.getColumnIndex(LRDataColumns.DATE));
					// The row's date becomes the file stem for every file of that row, so only the
					// extension differs. For example, date 1000 and bitmap "old.png" give
					// "routes/1000.png".
					String dateStr = String.valueOf(date);
					ContentValues values = new ContentValues();
					if (xmlFile != null) {
						// ex. /data/.../files/1337842334.lle
						// -> /data/.../files/routes/1337842334.lle
						String toPath = ROUTES_DIR + "/" + dateStr + getExtension(xmlFile);
						moveSubDirectory(xmlFile, toPath);
						values.put(LRDataColumns.XML_FILE, toPath);
					}
					if(lleFile != null){
						String toPath = ROUTES_DIR + "/" + dateStr + getExtension(lleFile);
						moveSubDirectory(lleFile, toPath);
						values.put(LRDataColumns.LLE_FILE, toPath);						
					}
					if(bmpFile != null){
						String toPath = ROUTES_DIR + "/" + dateStr + getExtension(bmpFile);
						moveSubDirectory(bmpFile, toPath);
						values.put(LRDataColumns.BITMAP_FILE, toPath);						
					}
					if(spotFile != null){
						String toPath = ROUTES_DIR + "/" + dateStr + getExtension(spotFile);
						moveSubDirectory(spotFile, toPath);
						values.put(LRDataColumns.SPOT_FILE, toPath);			
					}
					// A row with no file paths at all is left unchanged.
					if(values.size()!=0){
						db.update(ROUTE_TABLE, values, LRDataColumns._ID + "=" + rowIndex, null);
					}
					requery = cursor.moveToNext();
				}
				cursor.close();
				mProgressDialog.dismiss();
			}else if(oldVersion == 9){
				// ver9からはスポットファイルだけを移動する
				Log.i(TAG, "database update from 9:");
				Cursor cursor = db.query(ROUTE_TABLE, null, null, null, null, null, "_id DESC");
				boolean requery = cursor.moveToFirst();
				while(requery){
					String spotFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.SPOT_FILE));
					long rowIndex = cursor.getLong(cursor.getColumnIndex(LRDataColumns._ID));
					long date = cursor.getLong(cursor.getColumnIndex(LRDataColumns.DATE));
					String dateStr = String.valueOf(date);
					ContentValues values = new ContentValues();
					// Uses the same naming as the older path, e.g. spot file "a.spot" on a row
					// dated 1000 becomes "routes/1000.spot".
					if(spotFile != null){
						String toPath = ROUTES_DIR + "/" + dateStr + getExtension(spotFile);
						moveSubDirectory(spotFile, toPath);
						values.put(LRDataColumns.SPOT_FILE, toPath);			
					}
					if(values.size()!=0){
						db.update(ROUTE_TABLE, values, LRDataColumns._ID + "=" + rowIndex, null);
					}
					requery = cursor.moveToNext();
				}
				cursor.close();
			}
		}
		
		/**
		 * filesディレクトリ内でファイルをfromPathからtoPathへ移動する
		 */
		private void moveSubDirectory(String fromPath, String toPath){
			// Both arguments are relative to the files directory, the same form the table stores.
			File source = new File(mContext.getFilesDir() + "/" + fromPath);
			File dest = new File(mContext.getFilesDir() + "/" + toPath);
			source.renameTo(dest);
		}		
	}

	/*
	 * コンストラクタ
	 */
	public LocalRouteDatabase(Context context) {
		RouteDbHelper routeDbHelper = new RouteDbHelper(context);
		this.mContext = context;
		// Opening here runs onCreate or onUpgrade, so an old install's file move happens on the
		// first construction.
		mRouteDB = routeDbHelper.getWritableDatabase();
	}

	/*
	 * レコードを追加する 問題なければ列のIDを返す。
	 */
	public long insert(ContentValues values) {
		Log.i(TAG, "insert");
		long rowId = mRouteDB.insert(ROUTE_TABLE, "", values);
		// SQLiteDatabase.insert returns -1 on error. That case becomes a SQLException instead of a
		// returned id.
		if (rowId > 0) {
			return rowId;
		}
		throw new SQLException("Failed to insert row");
	}

	/*
	 * すべてのレコードにアクセスするQueryメソッド
	 */
	public Cursor query() {
		// Returns rows newest first. The caller closes the returned cursor.
		return mRouteDB.query(ROUTE_TABLE, null, null, null, null,
				null, "_id DESC");
	}

	/*
	 * 特定の行番号を指定してCursorを取得するメソッド
	 */
	public Cursor query(long rowIndex) throws IOException {
		// A negative id fails with IOException before querying. An id with no row instead returns
		// an empty cursor.
		if (rowIndex < 0) {
			throw new IOException();
		}
		return mRouteDB.query(ROUTE_TABLE, null, "_id=" + rowIndex,
				null, null, null, "_id DESC");
	}

	/*
	 * お気に入りだけを集めるクエリ
	 */
	public Cursor queryStarOnly() {
		// Rows whose favorite column is 0 or NULL are excluded. The static insert below never sets
		// this column, so a new route is not a favorite until enFav runs.
		return mRouteDB.query(ROUTE_TABLE, null, "favorite=1", null,
				null, null, "_id DESC");
	}

	/*
	 * レコードを1行アップデートする。
	 */
	public long update(long rowIndex, ContentValues values) {
		// Returns the number of rows changed, 0 when no row has that id.
		return mRouteDB.update(ROUTE_TABLE, values, "_id=" + rowIndex, null);
	}

	/*
	 * お気に入りに登録する
	 */
	public long enFav(long rowIndex) {
		ContentValues values = new ContentValues();
		// Writes only the favorite flag. 1 is the value queryStarOnly matches.
		values.put(LRDataColumns.FAVORITE, 1);
		return mRouteDB.update(ROUTE_TABLE, values, "_id=" + rowIndex, null);
	}

	/*
	 * お気に入りから外す
	 */
	public long unFav(long rowIndex) {
		ContentValues values = new ContentValues();
		// Setting 0 removes the row from queryStarOnly's results, as NULL does.
		values.put(LRDataColumns.FAVORITE, 0);
		return mRouteDB.update(ROUTE_TABLE, values, "_id=" + rowIndex, null);
	}

	/*
	 * 特定の行を消去するメソッド
	 */
	public int delete(long rowIndex) {
		// まず消すエントリを取得し、関連するファイルを削除
		Cursor cursor = mRouteDB.query(ROUTE_TABLE, null, "_id=" + rowIndex, null, null, null, null);
		// An unknown id, for example one already deleted, deletes nothing.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}
		// The paths are read before the row is deleted, because they are lost once the row is
		// gone. Each file is deleted only when its path is non-null.
		String xmlFileName = cursor.getString(cursor.getColumnIndex(LRDataColumns.XML_FILE));
		String lleFileName = cursor.getString(cursor.getColumnIndex(LRDataColumns.LLE_FILE));
		String bmpFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.BITMAP_FILE));
		String spotFile = cursor.getString(cursor.getColumnIndex(LRDataColumns.SPOT_FILE));
		cursor.close();
		if(xmlFileName != null){
		    deleteFile(xmlFileName);
		}
		if(lleFileName != null){
		    deleteFile(lleFileName);
		}
		if(bmpFile != null){
		    deleteFile(bmpFile);
		}
		if(spotFile != null){
		    deleteFile(spotFile);
		}
		// レコードを削除
		return mRouteDB.delete(ROUTE_TABLE, "_id=" + rowIndex, null);
	}

	// 保存されているパスは"routes/..."の形なのでfilesディレクトリからの相対パスとして扱う
	private void deleteFile(String fileName){
	    // For example, stored "routes/1000.gpx" becomes files/routes/1000.gpx. A file that is
	    // already missing is skipped without error.
	    String fullPath = mContext.getFilesDir() + "/" + fileName;
	    File f = new File(fullPath);
	    if(f.exists()){
	        f.delete();
	    }
	}

	/*
	 * データベースをクローズするメソッド
	 */
	public void close() {
		// Every instance method needs this handle, so none can be used after closing.
		mRouteDB.close();
	}

	/**
	 * The one handle opened in the constructor, shared by all instance methods.
	 */
	private SQLiteDatabase mRouteDB;

	/*
	 * ファイルパスの拡張子を返す。該当しない場合は".x"
	 */
	public static String getExtension(String filePath) {
		// Suffixes are tested in order and matched case-sensitively. For example, "routes/12.lle"
		// gives ".lle" because it does not end with ".ll", while "track.GPX" and null both give
		// ".x".
		if (filePath == null) {
            return ".x";
        } else if (filePath.endsWith(".ll")) {
			return ".ll";
		} else if (filePath.endsWith(".lle")) {
			return ".lle";
		} else if (filePath.endsWith(".png")) {
			return ".png";
		} else if (filePath.endsWith(".kml")) {
			return ".kml";
		} else if (filePath.endsWith(".gpx")) {
			return ".gpx";
		} else if (filePath.endsWith(".spot")) {
			return ".spot";
		} else {
			return ".x";
		}
	}
	
	/**
	 * Writes the points as a GPX file named by the current time in milliseconds, then inserts a
	 * row that points at it. The row uses the same time as DATE, the local ROUTE_FROM code, and
	 * placeholder text for the NOT NULL URL column; the new id is then saved in preferences. If
	 * writing or inserting throws, the exception propagates and no id is saved, while the finally
	 * block closes the database on both paths.
	 */
	public static long insert(Context context, String routeTitle, String bitmapFile, List<LatLngEle> latLngEleList) throws IOException{
		long currentTimeMillis = System.currentTimeMillis();
		LocalRouteDatabase localRouteDatabase = new LocalRouteDatabase(context);
		ContentValues values = new ContentValues();
		long rowId;
		try {
			// The full path is used for writing, while the row stores the relative form, e.g.
			// millis 1000 gives "routes/1000.gpx".
			XmlBuilder.publishEleGpx(context, context.getFilesDir() + "/" + LocalRouteDatabase.ROUTES_DIR + "/" + currentTimeMillis + ".gpx", latLngEleList);
			values.put(LocalRouteDatabase.LRDataColumns.ROUTE_TITLE, routeTitle);
			values.put(LocalRouteDatabase.LRDataColumns.XML_FILE, LocalRouteDatabase.ROUTES_DIR + "/" + currentTimeMillis + ".gpx");
			values.put(LocalRouteDatabase.LRDataColumns.DATE, currentTimeMillis);
			values.put(LocalRouteDatabase.LRDataColumns.ROUTE_FROM, AppUtils.ROUTE_FROM_LOCAL_REVERSE);
			values.put(LocalRouteDatabase.LRDataColumns.ROUTE_URL, "URLはありません");	
			values.put(LocalRouteDatabase.LRDataColumns.BITMAP_FILE, bitmapFile);
			rowId = localRouteDatabase.insert(values);
			// idを登録しておくことで、コンテキストメニューからの操作を行えるようにする
			PrefUtils.savePrefRouteRowId(context, rowId);
		} finally {
			localRouteDatabase.close();
		}
		return rowId;
	}
}
