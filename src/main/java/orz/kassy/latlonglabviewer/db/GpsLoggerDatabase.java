/*
 * Stores one row per GPS log in a SQLite table and removes a log's files together with its row.
 * The constructor opens a writable database through the nested helper, which creates the table on
 * first use and drops and recreates it on a version change. Callers insert a row when a log
 * starts, flip the recording column with startRecording and stopRecording, and read rows back as
 * GpsLoggerData objects or a cursor. Every method works through the one handle opened in the
 * constructor, so close ends the object's use.
 */
package orz.kassy.latlonglabviewer.db;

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
import java.util.ArrayList;

import orz.kassy.latlonglabviewer.model.GpsLoggerData;

public class GpsLoggerDatabase {

	/*
	 * データベース関連定義
	 */
	private static final String TAG = "LoggerDatabase";
	/**
	 * Used only by delete, to resolve log and attachment file names under the app's files
	 * directory.
	 */
	private Context mContext;

	private static final String LOGGER_TABLE = "gps_logger_table";
	/**
	 * Column names shared by the create statement, the inserts and the readers. _ID comes from
	 * BaseColumns and is the autoincrement key.
	 */
	public interface GpsLoggerColumns extends BaseColumns{
		/**ログのタイトル*/
		public static final String LOG_TITLE = "log_title";
		/**ログ記録開始時刻*/
		public static final String DATE = "date";
		/**ログ記録停止時刻*/
		public static final String DATE_FIN = "date_fin";
		/**トラック情報が格納されたログファイルのファイル名*/
		public static final String LOG_FILE = "log_file";
		/**アタッチファイル*/
		public static final String ATTACH_FILE = "attach_file";
		
		// 記録中ならば1、記録終了後は0
		public static final String RECORDING = "recording";
	}

	/*
	 * SQLite3データベースのヘルパークラス
	 */
	private static class GpsLoggerDatabaseHelper extends SQLiteOpenHelper {
		private static final String TAG = "Database";
		private static final String DATABASE_NAME = "gps_logger.db";
		/**
		 * Raising this number makes onUpgrade run on the next open, and that discards every logged
		 * row.
		 */
		private static final int DATABASE_VERSION = 2;

		/**
		 * テーブル作成SQL
		 */
		private static final String DATABASE_CREATE = "create table "
			+ LOGGER_TABLE + " (_id integer primary key autoincrement, "
			+ GpsLoggerColumns.LOG_TITLE + " text not null,"
			+ GpsLoggerColumns.DATE + " integer not null,"
			+ GpsLoggerColumns.DATE_FIN + " integer,"
			+ GpsLoggerColumns.RECORDING + " integer, "
			+ GpsLoggerColumns.LOG_FILE + " text not null,"
			+ GpsLoggerColumns.ATTACH_FILE + " text );";

		public GpsLoggerDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "database oncreate");
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops all existing rows. The log files on disk are not touched by this
			// step.
			db.execSQL("DROP TABLE IF EXISTS " + LOGGER_TABLE);
			onCreate(db);
		}
	}

	/*
	 * コンストラクタ
	 */
	public GpsLoggerDatabase(Context context) {
		GpsLoggerDatabaseHelper loggerDbHelper = new GpsLoggerDatabaseHelper(
				context);
		this.mContext = context;
		// Opening here runs onCreate or onUpgrade at construction time, so the table exists before
		// any other method is called.
		mLoggerDB = loggerDbHelper.getWritableDatabase();
	}

	/*
	 * レコードを追加する 問題なければ列のIDを返す。
	 */
	public long insert(ContentValues values) {
		Log.i(TAG, "insert");
		long rowId = mLoggerDB.insert(LOGGER_TABLE, "", values);
		// SQLiteDatabase.insert returns -1 on failure, so any id that is not positive becomes an
		// exception rather than a return value.
		if (rowId > 0) {
			return rowId;
		}
		throw new SQLException("Failed to insert row");
	}
	
	/*
	 * 適切なレコードを作ってデータベースに追加する
	 */
	public GpsLoggerData insert( String logTitle, long startTime, String logFileName, String attachFile, int recording){
		Log.i(TAG, "insert");
		ContentValues values = new ContentValues();
		values.put(GpsLoggerColumns.LOG_TITLE, logTitle);
		values.put(GpsLoggerColumns.DATE, startTime);
		values.put(GpsLoggerColumns.LOG_FILE, logFileName);
		if(attachFile!=null){
			values.put(GpsLoggerColumns.ATTACH_FILE, attachFile);
		}
		values.put(GpsLoggerColumns.RECORDING, recording);
		long rowId = mLoggerDB.insert(LOGGER_TABLE, "", values);
		if (rowId > 0) {
			return new GpsLoggerData(rowId, logTitle, startTime, logFileName, attachFile, recording);
		} else {
			return null;
		}
	}
	
	/*
	 * すべてのレコードにアクセスするQueryメソッド
	 */
	public Cursor query() {
		// Returns rows newest first, since _id only grows. The caller owns the cursor and must
		// close it.
		return mLoggerDB.query(LOGGER_TABLE, null, null, null, null, null, "_id DESC");
	}
	
	/*
	 * すべてのレコードをArrayListに内容をコピーして持ってくる
	 */
	public ArrayList<GpsLoggerData> query2(){
		// Copies every row, newest first, into new GpsLoggerData objects and closes the cursor, so
		// the list stays usable after the database is closed. An empty table gives an empty list,
		// because moveToFirst returns false and the loop never runs.
		Cursor cursor = mLoggerDB.query(LOGGER_TABLE, null, null, null, null, null, "_id DESC");
		boolean requery = cursor.moveToFirst();
		ArrayList<GpsLoggerData> loggerDataList = new ArrayList<GpsLoggerData>();
		while(requery){
			String attachFileName = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.ATTACH_FILE));
			String logFileName = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.LOG_FILE));
			String logTitle = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.LOG_TITLE));
			long rowId = cursor.getLong(cursor.getColumnIndex(GpsLoggerColumns._ID));
			long startTime = cursor.getLong(cursor.getColumnIndex(GpsLoggerColumns.DATE));
			int recording = cursor.getInt(cursor.getColumnIndex(GpsLoggerColumns.RECORDING));
			GpsLoggerData loggerData = new GpsLoggerData(rowId, logTitle, startTime, logFileName, attachFileName, recording);
			loggerDataList.add(loggerData);
			requery = cursor.moveToNext();
		}
		cursor.close();
		return loggerDataList;
	}
	
	/*
	 * 特定の行番号を指定して内容をGpsLoggerDataとして持ってくるメソッド
	 */
	public GpsLoggerData query2(long id) throws IOException {
		// A negative id is rejected before querying. Both this case and a missing row surface as
		// IOException, never as null.
		if (id < 0) {
			throw new IOException();
		}
		Cursor cursor = mLoggerDB.query(LOGGER_TABLE, null, "_id=" + id, null, null, null, "_id DESC");
		boolean requery = cursor.moveToFirst();
		if(requery){
			String attachFileName = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.ATTACH_FILE));
			String logFileName = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.LOG_FILE));
			String logTitle = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.LOG_TITLE));
			long startTime = cursor.getLong(cursor.getColumnIndex(GpsLoggerColumns.DATE));
			int recording = cursor.getInt(cursor.getColumnIndex(GpsLoggerColumns.RECORDING));
			// The id argument is reused rather than read back, because the selection matched _id
			// exactly.
			GpsLoggerData loggerData = new GpsLoggerData(id, logTitle, startTime, logFileName, attachFileName, recording);
			cursor.close();
			return loggerData;
		}
		cursor.close();
		throw new IOException();
	}
	
	/*
	 * レコードを1行アップデートする。
	 */
	public long update(long rowIndex, ContentValues values) {
		// Returns the count of rows changed, so 0 means no row has that id.
		return mLoggerDB.update(LOGGER_TABLE, values, "_id=" + rowIndex, null);
	}
	
	/*
	 * ロギングを開始する時に実行
	 */
	public long startRecording(long rowIndex){
		// Only the recording column is written, to 1. The title, times and file names of the row
		// are left as they are.
		ContentValues values = new ContentValues();
		values.put(GpsLoggerColumns.RECORDING, 1);
		return mLoggerDB.update(LOGGER_TABLE, values, "_id=" + rowIndex, null);
	}
	
	/*
	 * ロギングを終了するときに実行
	 */
	public long stopRecording(long rowIndex){
		ContentValues values = new ContentValues();
		// Sets recording back to 0 and, like startRecording, returns the count of rows changed.
		values.put(GpsLoggerColumns.RECORDING, 0);
		return mLoggerDB.update(LOGGER_TABLE, values, "_id=" + rowIndex, null);
	}

	/*
	 * 特定の行を消去するメソッド
	 */
	public int delete(long rowIndex) {
		// まず消すエントリを取得し、関連するファイルを削除
		Cursor cursor = mLoggerDB.query(LOGGER_TABLE, null, "_id=" + rowIndex, null, null, null, null);
		// The row is read first because its file names are needed once the record is gone. An id
		// with no row returns 0 and deletes no files.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return 0;
		}
		String logFileName = cursor.getString(cursor
				.getColumnIndex(GpsLoggerColumns.LOG_FILE));
		String attachFile = cursor.getString(cursor.getColumnIndex(GpsLoggerColumns.ATTACH_FILE));
		cursor.close();
		if (logFileName != null) {
			// Log and attachment files live under a gpslog subdirectory of the files directory.
			// For example, log_file "abc.log" is removed at files/gpslog/abc.log.
			new File(mContext.getFilesDir(), "gpslog/" + logFileName).delete();
		}
		if (attachFile != null) {
			new File(mContext.getFilesDir(), "gpslog/" + attachFile).delete();
		}
		// レコードを削除
		return mLoggerDB.delete(LOGGER_TABLE, "_id=" + rowIndex, null);
	}
	
	/*
	 * データベースをクローズするメソッド
	 */
	public void close() {
		// Every method of this object uses this single handle, so none can be used after closing.
		mLoggerDB.close();
	}
	
	/**
	 * The one handle opened in the constructor and shared by every query, insert, update and
	 * delete.
	 */
	private SQLiteDatabase mLoggerDB;
}
