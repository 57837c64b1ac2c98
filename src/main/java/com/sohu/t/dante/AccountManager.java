/*
 * Process-wide holder of the third-party account list, plus one network callback that serves two
 * requests: refreshing the list and cancelling one binding. Each request stores the caller's
 * callback and sets isRefresh (and, for an unbind, cancelBindingIdx) before posting. netCallback
 * reads these to decide how to parse the reply, then passes a result string to that caller.
 * Account icons are saved to and loaded from app-private files named after the account.
 */
package com.sohu.t.dante;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.sohu.t.dante.async.SimpleTaskCallback;
import com.sohu.t.dante.async.Task;
import com.sohu.t.dante.async.TaskManager;
import com.sohu.t.dante.data.DB;
import com.sohu.t.dante.http.AccountData;
import com.sohu.t.dante.http.Http;
import com.sohu.t.dante.http.HttpResponseData;
import com.sohu.t.dante.http.RequestData;
import com.sohu.t.dante.tools.JsonHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class AccountManager {

	public static final String RESULT_SUCCESS = "success";
	/**
	 * Replaced as a whole on each refresh reply; an unbind changes one element in place.
	 */
	private Vector<AccountData> accountList;
	private SimpleTaskCallback callback;
	/**
	 * Tells netCallback which kind of request it is answering; set by each request just before it
	 * posts.
	 */
	private boolean isRefresh;

	private static AccountManager instance;
	private static Bitmap defaultIcon = null;
	/**
	 * True only after a refresh returned at least one account; AccountActivity reads it to skip
	 * reloading.
	 */
	public boolean isRefreshed;
	
	/**
	 * Created lazily; clear() drops it, so the next call starts with no list and isRefreshed
	 * false.
	 */
	public static AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}

	public void setAccountList(Vector<AccountData> accountList) {
		this.accountList = accountList;
	}
	
	/**
	 * idx must be a valid position in a list that is already loaded.
	 */
	public boolean isInBindingList(int idx) {
		AccountData data = accountList.elementAt(idx);
		return data.status.equals("0");
		
	}

	public Vector<AccountData> getAccountList() {
		if (accountList == null) {
			accountList = new Vector<AccountData>();
		}
		return accountList;
	}

	public Task refreshAccountList(SimpleTaskCallback callback) {
		this.callback = callback;
		isRefresh = true;
		return TaskManager.postSimpleHttpTask(RequestData.getMBlogBasicRequest("http://api.example/paike/thirdApp.json", Http.HttpMethod.GET, null, null), netCallback, false);
	}

	/**
	 * Writes the bytes to a private file named after the account whose icon_url matches; any error
	 * is printed and swallowed.
	 */
	public void saveImgData(byte[] data, String iconUrl) {
		FileOutputStream fos = null;
		try {
			fos = App.getInstance().openFileOutput(getAccountNameByIconUrl(iconUrl), Context.MODE_PRIVATE);
			fos.write(data);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 根据图标url查找对应账号的name，找不到时返回空串
	 * @param url 图标的url
	 * @return Account的name
	 */
	private String getAccountNameByIconUrl(String url) {
		// Exact string match; the first matching account wins.
		for (AccountData data : accountList) {
			if (data.icon_url.equals(url)) {
				return data.name;
			}
		}
		return "";
	}

	/**
	 * Reads the whole file into one buffer sized by available() and decodes it. Returns null when
	 * the file is missing or its bytes do not decode as an image.
	 */
	public static Bitmap getIcon(String name) {
		FileInputStream fis = null;
		Bitmap img = null;
		try {
			fis = App.getInstance().openFileInput(name);
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			img = BitmapFactory.decodeByteArray(buf, 0, buf.length);
		} 	catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return img;
	}

	private SimpleTaskCallback netCallback = new SimpleTaskCallback() {

		@Override
		public void feedback(Object data) {
			HttpResponseData response = (HttpResponseData)data;
			// Appending "" turns a null body into the text "null" instead of throwing.
			String responseText = response.data + "";
			System.out.println("----------->" + responseText);
			String msg = JsonHandler.getFailMsg(responseText);
			// Default result for a successful reply with no fail message but no usable data, such
			// as a refresh with an empty list or an unbind reply without an id.
			String result = "网络错误";
			if (response.isSuccess()) {
				if (TextUtils.isEmpty(msg)) {
					if (isRefresh) {
						// The parsed list replaces the old one even when it is empty, but only a
						// non-empty list counts as success.
						accountList = JsonHandler.getAccountDataList(responseText);
						if (accountList.size() > 0) {
							isRefreshed = true;
							result = RESULT_SUCCESS;
						}
					} else {
						AccountData accountData = JsonHandler.getAccountData(responseText);
						if (!TextUtils.isEmpty(accountData.id)) {
							result = RESULT_SUCCESS;
							// The returned account replaces the entry at the position recorded by
							// cancelBinding.
							accountList.setElementAt(accountData, cancelBindingIdx);
							// Once no account has status "0", every maintain task loses its
							// callbacks and the task vector is emptied. The DB layer is then told
							// to save the maintain tasks and clear the completed ones.
							if (getBindingCount() == 0) {
								// 已无绑定账号，清除所有维护任务
								Vector<Task> taskArray = TaskManager.getAllTask().get(TaskManager.TaskType.TYPE_HTTP_MAINTAIN);
								for (Task task : taskArray) {
									task.removeAllCallback();
								}
								taskArray.removeAllElements();
								DB.saveMaintainTask();
								DB.clearCompleteTask();
							}
						}
					}
				} else {
					result = msg;
				}
			} else {
				result = App.getInstance().getString(R.string.net_error_account);
			}
			// The callback is null after removeCallback or setCallback(null); the result is then
			// dropped.
			if (callback != null) {
				callback.feedback(result);
			}
		}
	};
	private int cancelBindingIdx;

	/**
	 * Requires a loaded list, because the appId in the URL comes from the entry at idx.
	 */
	public void cancelBinding(SimpleTaskCallback callback, int idx) {
		this.callback = callback;
		cancelBindingIdx = idx;
		isRefresh = false;
		String url = "http://api.example/paike/cancelOauth/{appId}.json".replace("{appId}", accountList.elementAt(cancelBindingIdx).id);
		TaskManager.postSimpleHttpTask(RequestData.getMBlogBasicRequest(url, Http.HttpMethod.POST, null, null), netCallback, false);
	}

	private int getBindingCount() {
		int count = 0;
		for (AccountData data : accountList) {
			if (data.status.equals("0")) {
				count++;
			}
		}
		return count;
	}

	public void setCallback(SimpleTaskCallback callback) {
		this.callback = callback;
	}

	/**
	 * Drops the singleton together with its list and callback.
	 */
	public static void clear() {
		if (instance != null) {
			instance.callback = null;
			instance.accountList = null;
			instance = null;
		}
	}

	/**
	 * Decoded once from resources and cached in a static field for the life of the process.
	 */
	public static Bitmap getDefaultIcon() {
		if (defaultIcon == null) {
			defaultIcon = BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.icon);
		}
		return defaultIcon;
	}

	public void removeCallback() {
		callback = null;
	}	
}
