/*
 * Persists the upload queue and the signed-in account settings in a local SQLite database, and
 * restores them into the static Config fields and the TaskManager's maintain-task list. A single
 * static database handle, opened through the nested helper, is shared by every method, and most
 * methods call checkDB first to open or reopen it lazily. saveMaintainTask writes the in-memory
 * maintain tasks for the active weibo passport. recoverMaintainTask reads the stored rows back and
 * posts them to TaskManager, and checkTaskData prunes rows left idle too long. saveConfig and
 * recoverConfig round-trip the account fields, with a "current" text column marking the signed-in
 * row, which logout clears.
 */
package com.sohu.t.dante.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sohu.t.dante.App;
import com.sohu.t.dante.Config;
import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.http.MaintainStatusData;

import java.util.Vector;

public class DB {
	private static final String DB_NAME = "com.sohu.t.dante.data";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open;
	 * each block in onUpgrade is keyed to a version below this value.
	 */
	private static final int DB_VERSION = 4;

	private static final String TB_CONFIG = "config";
	private static final String COLUMN_CONFIG_PASSPORT_WEIBO = "config_passport_weibo";
	private static final String COLUMN_CONFIG_PASSWORD_WEIBO = "config_password_weibo";
	private static final String COLUMN_CONFIG_SHOW = "config_weibo_show";
	private static final String COLUMN_CONFIG_PASSPORT_XIANGCE = "config_passport_xiangce";
	private static final String COLUMN_CONFIG_PASSWORD_XIANGCE = "config_password_xiangce";
	private static final String COLUMN_CONFIG_BINDING_XIANGCE = "column_config_binding_xiangce";
	private static final String COLUMN_CONFIG_CURRENT = "column_config_current";
	private static final String COLUMN_CONFIG_PASSPORT_BOKE = "config_passport_boke";
	private static final String COLUMN_CONFIG_PASSWORD_BOKE = "config_password_boke";

	private static final String TB_UPLOAD = "upload";
	private static final String COLUMN_UPLOAD_TASK = "upload_task";
	private static final String COLUMN_UPLOAD_PATH = "upload_path";
	private static final String COLUMN_UPLOAD_TOTAL_SIZE = "upload_totle_size";
	private static final String COLUMN_UPLOAD_SEND_SIZE = "upload_send_size";
	private static final String COLUMN_UPLOAD_SEND_TEXT = "upload_send_text";
	private static final String COLUMN_UPLOAD_SESSION = "upload_session";
	private static final String COLUMN_UPLOAD_TYPE = "upload_type";
	private static final String COLUMN_UPLOAD_SHARE = "upload_share";
	private static final String COLUMN_UPLOAD_LAST_TIME = "upload_last_time";
	private static final String COLUMN_UPLOAD_VIDEOID = "upload_videoid";
	private static final String COLUMN_UPLOAD_PASSPORT_WEIBO = "upload_passport_weibo";
	private static final String COLUMN_UPLOAD_LONG = "upload_long";
	private static final String COLUMN_UPLOAD_LAT = "upload_lat";
	private static final String COLUMN_UPLOAD_APPIDS = "upload_appids";
	private static final String COLUMN_UPLOAD_DELETE = "upload_delete";
	private static final String COLUMN_UPLOAD_STATE = "upload_state";

	private static final String TB_COMPLETE = "complete";
	private static final String COLUMN_COMPLETE_TASK = "complete_task";
	private static final String COLUMN_COMPLETE_PATH = "complete_path";
	private static final String COLUMN_COMPLETE_TOTAL_SIZE = "complete_totle_size";
	private static final String COLUMN_COMPLETE_SEND_TEXT = "complete_send_text";
	private static final String COLUMN_COMPLETE_TYPE = "complete_type";
	private static final String COLUMN_COMPLETE_LAST_TIME = "complete_last_time";
	private static final String COLUMN_COMPLETE_PASSPORT_WEIBO = "upload_passport_weibo";

	/**
	 * Shared handle used by every query; it stays null until init runs, and checkDB reopens it
	 * when it is null or closed.
	 */
	private static SQLiteDatabase database;
	/**
	 * Kept across init calls so repeated calls reuse one helper; closeDB nulls it so the next init
	 * builds a fresh one.
	 */
	private static DBHelper dbHelper;

	private static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Upload rows are keyed by task name, so a second row with the same name cannot be
			// inserted. Sizes and times are INTEGER, while state and type hold enum names as text.
			String sql = "CREATE TABLE IF NOT EXISTS "
					+ TB_UPLOAD
					+ "("
					+ COLUMN_UPLOAD_TASK
					+ " TEXT PRIMARY KEY, "
					+ COLUMN_UPLOAD_PATH
					+ " TEXT,"
					+ COLUMN_UPLOAD_TOTAL_SIZE
					+ " INTEGER,"
					+ COLUMN_UPLOAD_SEND_SIZE
					+ " INTEGER,"
					+ COLUMN_UPLOAD_SEND_TEXT
					+ " TEXT,"
					+ COLUMN_UPLOAD_SESSION
					+ " TEXT,"
					+ COLUMN_UPLOAD_TYPE
					+ " TEXT,"
					+ COLUMN_UPLOAD_VIDEOID
					+ " TEXT,"
					+ COLUMN_UPLOAD_LAST_TIME
					+ " INTEGER,"
					+ COLUMN_UPLOAD_SHARE
					+ " INTEGER,"
					+ COLUMN_UPLOAD_PASSPORT_WEIBO
					+ " TEXT,"
					+ COLUMN_UPLOAD_LONG
					+ " TEXT,"
					+ COLUMN_UPLOAD_LAT
					+ " TEXT,"
					+ COLUMN_UPLOAD_APPIDS
					+ " TEXT,"
					+ COLUMN_UPLOAD_DELETE
					+ " TEXT,"
					+ COLUMN_UPLOAD_STATE
					+ " TEXT)";
			db.execSQL(sql);

			// Keyed by weibo passport, so each account has at most one row; the current and
			// binding columns hold the text "true" or "false", which the queries and equals checks
			// below compare against.
			sql = "CREATE TABLE IF NOT EXISTS "
					+ TB_CONFIG
					+ "("
					+ COLUMN_CONFIG_PASSPORT_WEIBO
					+ " TEXT PRIMARY KEY, "
					+ COLUMN_CONFIG_PASSWORD_WEIBO
					+ " TEXT,"
					+ COLUMN_CONFIG_SHOW
					+ " TEXT,"
					+ COLUMN_CONFIG_PASSPORT_XIANGCE
					+ " TEXT,"
					+ COLUMN_CONFIG_PASSWORD_XIANGCE
					+ " TEXT,"
					+ COLUMN_CONFIG_BINDING_XIANGCE
					+ " TEXT,"
					+ COLUMN_CONFIG_CURRENT
					+ " TEXT,"
					+ COLUMN_CONFIG_PASSPORT_BOKE
					+ " TEXT,"
					+ COLUMN_CONFIG_PASSWORD_BOKE
					+ " TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The blocks are cumulative. A version 1 database runs all three in order: it gains
			// longitude and latitude, loses its stored tasks and help preferences, then gains
			// appids and delete and drops the complete table.
			if (oldVersion < 2) {
				String sql = "ALTER TABLE " + TB_UPLOAD + " ADD '"
						+ COLUMN_UPLOAD_LONG + "' TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE " + TB_UPLOAD + " ADD '"
						+ COLUMN_UPLOAD_LAT + "' TEXT;";
				db.execSQL(sql);
			}
			if (oldVersion < 3) {
				// Version 3 also clears the help preferences file, so upgraded users start with an
				// empty queue and default help state.
				SharedPreferences sp = App
						.getInstance()
						.getSharedPreferences(
								"com.sohu.t.dante.config.help",
								Context.MODE_PRIVATE);
				sp.edit().clear().commit();
				db.delete(TB_UPLOAD, null, null);
				db.delete(TB_COMPLETE, null, null);
			}
			if (oldVersion < 4) {
				String sql = "ALTER TABLE " + TB_UPLOAD + " ADD '"	+ COLUMN_UPLOAD_APPIDS + "' TEXT;";
				db.execSQL(sql);
				sql = "ALTER TABLE " + TB_UPLOAD + " ADD '"	+ COLUMN_UPLOAD_DELETE + "' TEXT;";
				db.execSQL(sql);
				
				sql = "DROP TABLE IF EXISTS " + TB_COMPLETE;
				db.execSQL(sql);
			}
		}
	}

	/**
	 * getWritableDatabase is where onCreate or onUpgrade actually run, so schema changes take
	 * effect on the first call here.
	 */
	public static void init() {
		System.out.println("DB----------->DB init");
		if (dbHelper == null) {
			dbHelper = new DBHelper(App.getInstance());
		}
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the shared database, but the database field keeps the closed
	 * handle; checkDB detects that through isOpen and reopens it.
	 */
	public static void closeDB() {
		System.out.println("DB----------->DB close");
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	private static void checkDB() {
		if (database == null || !database.isOpen()) {
			init();
		}
	}

	/**
	 * Counts rows by loading the whole named table into a cursor. It reads the database field
	 * directly without checkDB, so init must already have run.
	 */
	public static int getRowCount(String table) {
		Cursor cursor = database.query(table, null, null, null, null, null,
				null);
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}

	/**
	 * Rebuilds the maintain queue from every stored upload row, whatever passport wrote it. It
	 * returns at once when no sdcard is present.
	 */
	public static void recoverMaintainTask() {
		System.out.println("DB----------->recoverMaintainTask  sdcard: "
				+ App.getInstance().isSdcardExist());
		if (!App.getInstance().isSdcardExist()) {
			return;
		}

		checkDB();
		Cursor cursor = database.query(TB_UPLOAD, null, null, null, null, null,
				null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			// This in-memory vector is emptied before posting, so the loaded rows replace the
			// current maintain tasks. The same reference is read again after the loop to start its
			// first element.
			Vector<Task> taskArray = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
			taskArray.clear();
			while (!cursor.isAfterLast()) {
				long lastUploadTime = cursor.getLong(cursor
						.getColumnIndex(COLUMN_UPLOAD_LAST_TIME));
				MaintainStatusData status = new MaintainStatusData();
				status.taskName = cursor.getString(cursor
						.getColumnIndex(COLUMN_UPLOAD_TASK));
				status.filePath = cursor.getString(cursor
						.getColumnIndex(COLUMN_UPLOAD_PATH));
				status.totalSize = cursor.getLong(cursor
						.getColumnIndex(COLUMN_UPLOAD_TOTAL_SIZE));
				status.sendSize = cursor.getLong(cursor
						.getColumnIndex(COLUMN_UPLOAD_SEND_SIZE));
				status.videoId = cursor.getString(cursor.getColumnIndex(COLUMN_UPLOAD_VIDEOID));
				status.isShare = cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOAD_SHARE)) == 1;
				status.leftSize = status.totalSize - status.sendSize;
				// Multiplying before dividing keeps integer precision: sendSize 250 of totalSize
				// 1000 gives 250*100/1000 = 25. A zero total yields 0 instead of dividing by zero.
				status.progress = status.totalSize == 0 ? 0 : (int) (status.sendSize * 100 / status.totalSize);
				status.sendText = cursor.getString(cursor
						.getColumnIndex(COLUMN_UPLOAD_SEND_TEXT));
				status.session = cursor.getString(cursor
						.getColumnIndex(COLUMN_UPLOAD_SESSION));
				// Enum valueOf throws on a null or unrecognised stored name, so the type and state
				// columns must hold exact constant names, as saveMaintainTask writes them.
				status.uploadType = MaintainStatusData.FileType.valueOf(cursor
						.getString(cursor.getColumnIndex(COLUMN_UPLOAD_TYPE)));
				status.lastUploadTime = lastUploadTime;
				status.state = MaintainStatusData.UploadState.valueOf(cursor
						.getString(cursor
								.getColumnIndex(COLUMN_UPLOAD_STATE)));
				status.longitude = cursor.getString(cursor
						.getColumnIndex(COLUMN_UPLOAD_LONG));
				status.latitude = cursor.getString(cursor
						.getColumnIndex(COLUMN_UPLOAD_LAT));
				status.appIds = cursor.getString(cursor.getColumnIndex(COLUMN_UPLOAD_APPIDS));
				status.isDelete = cursor.getString(cursor.getColumnIndex(COLUMN_UPLOAD_DELETE));
				// Any value other than "1", including null or empty, becomes "0", so isDelete is
				// only ever "0" or "1" after loading.
				if(TextUtils.isEmpty(status.isDelete) || !status.isDelete.equals("1")) {
					status.isDelete = "0";
				}
				TaskManager.postMaintainTask(status);
				cursor.moveToNext();
			}
			
			// Only the first queued task is examined once the loop ends, and execute is called on
			// it only if it reports it is running.
			Task task = taskArray.elementAt(0);
			if(task.isRunning()){
				task.execute();
			}
		}
		System.out.println("DB----------->recoverMaintainTask "
				+ cursor.getCount());
		cursor.close();
	}

	/**
	 * Synchronized on the class, so it cannot interleave with saveConfig. This passport's rows are
	 * deleted and then reinserted inside one transaction. If any step throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back, leaving the previous rows
	 * intact.
	 */
	public static synchronized void saveMaintainTask() {
		System.out.println("DB----------->saveMaintainTask  sdcard: "
				+ App.getInstance().isSdcardExist());
		if (!App.getInstance().isSdcardExist()) {
			return;
		}
		checkDB();
		database.beginTransaction();
		try {
			Vector<Task> tasks = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
			database.delete(
					TB_UPLOAD,
					COLUMN_UPLOAD_PASSPORT_WEIBO + "=?",
					new String[] { String.valueOf(Config.passportWeibo) });
			for (Task queuedTask : tasks) {
				// Every element of the maintain vector is cast to MaintainUploadTask. Any other
				// type throws here, and that is caught below and rolled back.
				MaintainUploadTask task = (MaintainUploadTask) queuedTask;
				MaintainStatusData status = task.getStatusData();
				ContentValues values = new ContentValues();
				values.put(COLUMN_UPLOAD_TASK, status.taskName);
				values.put(COLUMN_UPLOAD_PATH, status.filePath);
				values.put(COLUMN_UPLOAD_TOTAL_SIZE, status.totalSize);
				values.put(COLUMN_UPLOAD_SEND_SIZE, status.sendSize);
				values.put(COLUMN_UPLOAD_VIDEOID, status.videoId);
				values.put(COLUMN_UPLOAD_SEND_TEXT, status.sendText);
				values.put(COLUMN_UPLOAD_SESSION, status.session);
				values.put(COLUMN_UPLOAD_TYPE, status.uploadType.name());
				values.put(COLUMN_UPLOAD_LAST_TIME, status.lastUploadTime);
				values.put(COLUMN_UPLOAD_SHARE, status.isShare ? 1 : 0);
				// A task that failed is stored as a normal one so it can resume
				if (status.state == MaintainStatusData.UploadState.STATE_UPLOADING_ERROR) {
					// This assigns to the live status object, so the in-memory task also leaves
					// the error state, not only the stored row.
					status.state = MaintainStatusData.UploadState.STATE_UPLOADING_NORMAL;
				}
				values.put(COLUMN_UPLOAD_STATE, status.state.name());
				values.put(COLUMN_UPLOAD_LONG, status.longitude);
				values.put(COLUMN_UPLOAD_LAT, status.latitude);
				values.put(COLUMN_UPLOAD_APPIDS, status.appIds);
				values.put(COLUMN_UPLOAD_DELETE, status.isDelete);
				// Tagging each row with the current passport is what lets the delete at the start
				// of the next save remove only this account's rows.
				values.put(COLUMN_UPLOAD_PASSPORT_WEIBO, Config.passportWeibo);
				// SQLiteDatabase.insert reports a constraint failure by returning -1 rather than
				// throwing. Two tasks with the same name therefore store just the first, and the
				// transaction still commits.
				database.insert(TB_UPLOAD, null, values);
			}
			database.setTransactionSuccessful();
			System.out.println("DB----------->saveMaintainTask " + tasks.size());
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns null, not an empty vector, so callers must check for null.
	 */
	public static Vector<MaintainStatusData> getCompleteTaskData() {
		return null;
	}
	
	// Drops upload tasks that have not been touched for more than 30 days
	public static void checkTaskData(){
		// Nothing is pruned until Config reports that boot has completed.
		if(!Config.isBootCompleted()){
			return;
		}
		
		checkDB();
		Cursor cursor = database.query(TB_UPLOAD, null, null, null, null, null,
				null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			long systemTime = System.currentTimeMillis();
			while (!cursor.isAfterLast()) {
				long lastUploadTime = cursor.getLong(cursor
						.getColumnIndex(COLUMN_UPLOAD_LAST_TIME));
				
				// Age in whole days uses integer division by 86,400,000 ms. An age of 31 days 5
				// hours gives 31 and is deleted, while 30 days 23 hours gives 30 and is kept. Rows
				// with a last time of 0 are never deleted.
				if((systemTime - lastUploadTime) / (24 * 60 * 60 * 1000) > 30 && lastUploadTime != 0){
					String task = cursor.getString(cursor.getColumnIndex(COLUMN_UPLOAD_TASK));
					System.out.println("删除任务----------->" + ((systemTime - lastUploadTime) / (24 * 60 * 60 * 1000) > 30 && lastUploadTime != 0));
					// The delete matches on the task-name key, so it removes only the row under
					// the cursor.
					database.delete(TB_UPLOAD,COLUMN_UPLOAD_TASK + "=?",new String[] { String.valueOf(task) });			
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * The body is empty, so calling it changes nothing.
	 */
	public static void saveCompleteTask(MaintainStatusData status) {
	}

	/**
	 * The body is empty, so calling it changes nothing.
	 */
	public static void clearCompleteTask() {
	}
	
	/**
	 * The body is empty, so calling it changes nothing.
	 */
	public static void removeCompleteTaskData(String taskName){
	}
	
	/**
	 * Only the current flag is flipped, to "false"; passports and passwords stay stored.
	 * Afterwards recoverConfig finds no current row and blanks the Config credentials.
	 */
	public static void logout(){
		checkDB();
		ContentValues updatevalues = new ContentValues();
		updatevalues.put(COLUMN_CONFIG_CURRENT, "false");
		database.update(TB_CONFIG, updatevalues, COLUMN_CONFIG_CURRENT+"='true'", null);
	}
	
	/**
	 * The body is empty, so calling it changes nothing.
	 */
	public static void removeAllCompleteTaskData(){
	}
	
	public static void removeAllRunningTaskData(){
		checkDB();
		// With no where clause, this removes every upload row for all passports.
		database.delete(TB_UPLOAD,null,null);
	}
	
	/**
	 * Always returns 0.
	 */
	public static int getCompleteTaskCount(){
		return 0;
	}

	/**
	 * Fields are loaded only when exactly one row is marked current. Zero or several matches blank
	 * the six passport and password fields. weiboShow and isBindingXiangce keep their previous
	 * values in that case.
	 */
	public static void recoverConfig() {
		checkDB();
		Cursor cursor = database.query(TB_CONFIG, null,
				COLUMN_CONFIG_CURRENT + "=" + "'true'", null, null, null, null);
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			Config.passportWeibo = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_PASSPORT_WEIBO));
			Config.passwordWeibo = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_PASSWORD_WEIBO));
			Config.weiboShow = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_SHOW));
			Config.passportXiangce = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_PASSPORT_XIANGCE));
			Config.passwordXiangce = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_PASSWORD_XIANGCE));
			Config.isBindingXiangce = cursor.getString(
					cursor.getColumnIndex(COLUMN_CONFIG_BINDING_XIANGCE))
					.equals("true");
			Config.passportBoke = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_PASSPORT_BOKE));
			Config.passwordBoke = cursor.getString(cursor
					.getColumnIndex(COLUMN_CONFIG_PASSWORD_BOKE));

		}
		else{
			Config.passportWeibo = "";
			Config.passwordWeibo = "";
			Config.passportXiangce = "";
			Config.passwordXiangce = "";
			Config.passportBoke = "";
			Config.passwordBoke = "";
		}
		cursor.close();
	}

	/**
	 * Defaults the binding flag to true when no row exists for the passport, and otherwise uses
	 * the stored text. String.valueOf turns a null passport into the literal "null".
	 */
	public static void setBindingXiangce(String passport) {
		checkDB();
		Cursor cursor = database.query(TB_CONFIG, null,
				COLUMN_CONFIG_PASSPORT_WEIBO + "=?",
				new String[] { String.valueOf(passport) }, null, null, null);
		Config.isBindingXiangce = true;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();

			Config.isBindingXiangce = cursor.getString(
					cursor.getColumnIndex(COLUMN_CONFIG_BINDING_XIANGCE))
					.equals("true");
		}
		cursor.close();
	}

	/**
	 * Works as an upsert by deleting the row for the current weibo passport and inserting a fresh
	 * one marked current, all in one transaction. Rows for other passports are left as they are.
	 */
	public static synchronized void saveConfig() {
		checkDB();
		database.beginTransaction();
		try {
			database.delete(TB_CONFIG, COLUMN_CONFIG_PASSPORT_WEIBO + "=?",
					new String[] { String.valueOf(Config.passportWeibo) });
			ContentValues values = new ContentValues();
			values.put(COLUMN_CONFIG_PASSPORT_WEIBO, Config.passportWeibo);
			values.put(COLUMN_CONFIG_PASSWORD_WEIBO, Config.passwordWeibo);
			values.put(COLUMN_CONFIG_SHOW, Config.weiboShow);
			values.put(COLUMN_CONFIG_PASSPORT_XIANGCE, Config.passportXiangce);
			values.put(COLUMN_CONFIG_PASSWORD_XIANGCE, Config.passwordXiangce);
			values.put(COLUMN_CONFIG_BINDING_XIANGCE,
					String.valueOf(Config.isBindingXiangce));
			values.put(COLUMN_CONFIG_PASSPORT_BOKE, Config.passportBoke);
			values.put(COLUMN_CONFIG_PASSWORD_BOKE, Config.passwordBoke);
			values.put(COLUMN_CONFIG_CURRENT, "true");
			database.insert(TB_CONFIG, null, values);
			database.setTransactionSuccessful();
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}
}
