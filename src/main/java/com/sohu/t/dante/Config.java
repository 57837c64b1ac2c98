/*
 * Keeps the app's settings and session state in static fields that every screen shares. init loads
 * settings and help flags from shared preferences, restores the account through DB and reads phone
 * identifiers; exit stops tasks, saves to the database and closes it. netStateChanged pauses or
 * resumes upload tasks from the network flags and the wifi-only setting. checkUpdateNeeded and
 * showNeedUpdateDialog split the version check into parse and prompt, and the authorization header
 * stays cached until resetAuthorization clears it.
 */
package com.sohu.t.dante;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.sohu.t.dante.async.ExamineVideoTask;
import com.sohu.t.dante.async.MaintainUploadTask;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.MaintainStatusData;
import com.sohu.t.dante.http.MaintainStatusData.FileType;
import com.sohu.t.dante.view.NewToast;

import java.util.Vector;

import org.json.JSONObject;

/**
 * 全局配置：网络状态、设置、帐号、首次使用的帮助、版本更新
 * 设置和帮助保存在 com.sohu.t.dante.config.help，帐号保存在数据库
 */
public class Config {

	public static final String PREFS_NAME = "com.sohu.t.dante.config.help";

	private static final String KEY = "7f3d1c2b9a6e4058";

	public static final int MODE_CAMERA = 0;
	public static final int MODE_CAMCORDER = 1;

	/** 首页是拍照还是录像 */
	public static int mFirstPageMode = MODE_CAMERA;

	/**
	 * Refreshed from App on every netStateChanged call.
	 */
	public static boolean isNetEnable;
	public static boolean isWifiConnected;

	/** 设置：只在wifi下上传 */
	public static boolean onlyUploadInWifi;
	/** 设置：自动定位 */
	public static boolean isAutoLoc;

	public static boolean isBindingXiangce;
	/** 分享的帮助是否已显示过 */
	public static boolean isShowShare;
	public static boolean isFirstUseCamera = true;
	public static boolean isFirstUsePuzzle = true;

	public static String passportWeibo = "";
	public static String passwordWeibo = "";
	public static String weiboShow = "";
	public static String passportXiangce = "";
	public static String passwordXiangce = "";
	public static String passportBoke = "";
	public static String passwordBoke = "";

	public static String imei = "";
	public static String imsi = "";

	public static String latitudeString = "";
	public static String longitudeString = "";

	/**
	 * Cached Basic header for the weibo account; null means it is rebuilt on the next
	 * getAuthorization.
	 */
	private static String authorization;

	/**
	 * Holds the value the previous run stored, read at init; true when nothing was stored.
	 */
	private static boolean bootCompleted = true;

	private static boolean needUpdate;
	private static String updateVersion;
	private static String updateUrl;
	private static String updateDesc;

	/** 因网络不满足而暂停的任务 */
	private static String netPausedTask;

	private static SharedPreferences getPreferences() {
		return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void init() {
		SharedPreferences sp = getPreferences();
		onlyUploadInWifi = sp.getBoolean("setting_wifi", false);
		isAutoLoc = sp.getBoolean("setting_auto_loc", false);
		isFirstUseCamera = sp.getBoolean("help_camera", true);
		isFirstUsePuzzle = sp.getBoolean("help_puzzle", true);
		isShowShare = sp.getBoolean("help_share", false);
		// 上次是关机退出的，本次启动不检查过期任务
		bootCompleted = sp.getBoolean("boot_completed", true);
		sp.edit().putBoolean("boot_completed", true).commit();

		// Account fields are restored before the cached header is dropped, so the next header uses
		// the restored credentials.
		DB.recoverConfig();
		resetAuthorization();

		TelephonyManager tm = App.getInstance().getTelephonyManager();
		// On SecurityException, imei and imsi keep their previous values.
		try {
			imei = tm.getDeviceId();
			imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 退出程序：停止后台任务，保存数据，关闭数据库
	 */
	public static void exit() {
		App app = App.getInstance();
		// Set first so network callbacks arriving during shutdown return early in netStateChanged.
		app.isExit = true;
		try {
			// 审核轮询不必等到下一分钟才退出
			ExamineVideoTask.interruptWorkThread();
		} catch (NullPointerException e) {
			// 轮询还没有开始
		}
		TaskManager.setStopTask(true);
		// Tasks and config are saved before closeDB; the config save is skipped when no one is
		// logged in.
		if (TaskManager.getAllTask() != null) {
			DB.saveMaintainTask();
		}
		if (isLogin()) {
			DB.saveConfig();
		}
		DB.closeDB();
		try {
			app.unregisterReceiver(app.conReceiver);
			app.unregisterReceiver(app.shutdownReceiver);
			app.unregisterReceiver(app.sdcardListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		app.isInited = false;
	}

	/**
	 * 网络变化：退出后不理会（直到App.init）；只在wifi下上传且不是wifi时暂停上传，否则继续
	 */
	public static void netStateChanged() {
		App app = App.getInstance();
		if (app.isExit) {
			return;
		}
		isNetEnable = app.checkNet();
		isWifiConnected = app.checkWifi();
		// The network flags are still updated when no task map exists yet.
		if (TaskManager.getAllTask() == null) {
			return;
		}
		Vector<Task> tasks = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
		if (onlyUploadInWifi && !isWifiConnected) {
			// Iterates a copy so changes to the shared vector during pausing cannot disturb the
			// loop; if several tasks pause, only the last name is remembered.
			for (Task task : new Vector<Task>(tasks)) {
				if (task.isRunning() && TaskManager.pauseMaintainTaskByName(task.getTaskName())) {
					netPausedTask = task.getTaskName();
				}
			}
		} else if (isNetEnable) {
			// The name is cleared before use, so it is tried once; it is resumed only if still
			// paused, otherwise the general resume runs.
			if (netPausedTask != null) {
				String name = netPausedTask;
				netPausedTask = null;
				MaintainUploadTask task = findMaintainTask(tasks, name);
				if (task != null && task.getStatusData().state == MaintainStatusData.UploadState.STATE_PAUSE) {
					TaskManager.resumeMaintainTaskByName(name);
					return;
				}
			}
			TaskManager.tryResumeMaintainTask();
		}
	}

	private static MaintainUploadTask findMaintainTask(Vector<Task> tasks, String name) {
		for (Task task : tasks) {
			if (task.getTaskName().equals(name)) {
				// The cast relies on the maintain vector that netStateChanged passes in.
				return (MaintainUploadTask) task;
			}
		}
		return null;
	}

	public static void saveBootState(boolean completed) {
		getPreferences().edit().putBoolean("boot_completed", completed).commit();
	}

	public static boolean isBootCompleted() {
		return bootCompleted;
	}

	public static void setLastCheckUpdateTime(long time) {
		getPreferences().edit().putLong("last_check_update_time", time).commit();
	}

	/**
	 * 解析版本信息 {"version":"1.1","url":"...","desc":"..."}，比当前版本新则需要更新
	 */
	public static void checkUpdateNeeded(String content) {
		// Cleared first so a parse failure leaves no update pending, though version, url and desc
		// may hold partial or earlier values.
		needUpdate = false;
		try {
			JSONObject json = new JSONObject(content);
			updateVersion = json.optString("version");
			updateUrl = json.optString("url");
			updateDesc = json.optString("desc");
			// An update also needs a non-empty url. Parts compare as numbers: 1.10 against 1.9
			// gives 10 - 9 = 1, so 1.10 is newer.
			needUpdate = compareVersion(updateVersion, getVersion()) > 0 && !TextUtils.isEmpty(updateUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int compareVersion(String v1, String v2) {
		String[] a = v1.split("\\.");
		String[] b = v2.split("\\.");
		// Missing parts count as 0, so 1.2 equals 1.2.0; the result is the difference of the first
		// unequal parts.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? parseInt(a[i]) : 0;
			int y = i < b.length ? parseInt(b[i]) : 0;
			if (x != y) {
				return x - y;
			}
		}
		return 0;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// Non-numeric parts, the empty string included, count as 0.
			return 0;
		}
	}

	public static boolean isNeedUpdate() {
		return needUpdate;
	}

	/**
	 * 有新版本时提示下载；showNoUpdate为true时没有新版本也提示
	 */
	public static void showNeedUpdateDialog(final Activity activity, boolean showNoUpdate) {
		if (needUpdate) {
			// 每次检查只提示一次
			needUpdate = false;
			// Copied so the button opens the address known when the dialog was built.
			final String url = updateUrl;
			String msg = activity.getString(R.string.new_version, updateVersion);
			if (!TextUtils.isEmpty(updateDesc)) {
				msg += "\n" + updateDesc;
			}
			new AlertDialog.Builder(activity).setTitle(R.string.tishi).setMessage(msg)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else if (showNoUpdate) {
			NewToast.makeText(activity, R.string.no_new_version, Toast.LENGTH_SHORT, false).show();
		}
	}

	public static String getAuthorization() {
		// Built lazily from the weibo passport and password; resetAuthorization must be called
		// after they change.
		if (authorization == null) {
			authorization = getAuthorization(passportWeibo, passwordWeibo);
		}
		return authorization;
	}

	/**
	 * HTTP Basic 认证
	 */
	public static String getAuthorization(String passport, String password) {
		String s = passport + ":" + password;
		// "user:pw" becomes "Basic " plus its Base64, and NO_WRAP keeps the header on one line;
		// getBytes uses the platform default charset.
		return "Basic " + Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	public static void resetAuthorization() {
		authorization = null;
	}

	public static String getKey() {
		return KEY;
	}

	public static String getVersion() {
		try {
			App app = App.getInstance();
			String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			// Falls back to "" when the name is missing or the lookup fails; compareVersion then
			// reads it as 0.
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isLogin() {
		// Logged in means both the weibo passport and the password are non-empty.
		return !TextUtils.isEmpty(passportWeibo) && !TextUtils.isEmpty(passwordWeibo);
	}

	/**
	 * 注销：保存并清除当前帐号的上传任务和帐号信息
	 */
	public static void logout() {
		if (TaskManager.getAllTask() != null) {
			// Tasks are saved to the database before they are removed from the manager.
			DB.saveMaintainTask();
			TaskManager.removeAllMaintainTask();
		}
		DB.logout();
		passportWeibo = "";
		passwordWeibo = "";
		weiboShow = "";
		passportXiangce = "";
		passwordXiangce = "";
		passportBoke = "";
		passwordBoke = "";
		isBindingXiangce = false;
		resetAuthorization();
	}

	public static String getMaintainUrlByType(FileType type) {
		// Any type other than video goes to the image endpoint.
		if (type == FileType.TYPE_VIDEO) {
			return "https://upload.example/paike/upload_video.json";
		}
		return "https://upload.example/paike/upload_image.json";
	}

	public static void showRealNameCompleted() {
		// Only the stored flag is written; no static field tracks it.
		getPreferences().edit().putBoolean("help_real_name", true).commit();
	}

	public static void showShareCompleted() {
		isShowShare = true;
		getPreferences().edit().putBoolean("help_share", true).commit();
	}

	/**
	 * 关闭帮助，以后不再显示
	 * @param camera true:拍照的帮助 false:拼图的帮助
	 */
	public static void closeHelp(boolean camera) {
		if (camera) {
			isFirstUseCamera = false;
			getPreferences().edit().putBoolean("help_camera", false).commit();
		} else {
			isFirstUsePuzzle = false;
			getPreferences().edit().putBoolean("help_puzzle", false).commit();
		}
	}
}
