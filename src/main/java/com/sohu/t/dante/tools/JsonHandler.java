/*
 * Turns the service's JSON text into strings, lists and AccountData objects. Each public method
 * first parses through toObject or toArray, which give null on any parse error. It then reads
 * fields with optString, so missing keys become empty strings.
 */
package com.sohu.t.dante.tools;

import com.sohu.t.dante.http.AccountData;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the service's JSON replies. Every parser is safe on a body that is not JSON or is "null":
 * it then gives empty strings, an empty list or false.
 */
public class JsonHandler {

	private static JSONObject toObject(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	private static JSONArray toArray(String text) {
		try {
			return new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	// 服务器返回的错误信息，没有错误时为空串
	public static String getFailMsg(String text) {
		JSONObject obj = toObject(text);
		// isNull covers both a missing key and an explicit JSON null, so either one gives no error
		// message.
		if (obj == null || obj.isNull("error")) {
			return "";
		}
		return obj.optString("error", "");
	}

	private static AccountData toAccountData(JSONObject obj) {
		AccountData data = new AccountData();
		// With no object, the AccountData comes back as constructed, with its fields untouched.
		if (obj != null) {
			data.id = obj.optString("id", "");
			data.name = obj.optString("name", "");
			data.icon_url = obj.optString("icon_url", "");
			data.request_url = obj.optString("request_url", "");
			data.status = obj.optString("status", "");
			data.nick = obj.optString("nick", "");
		}
		return data;
	}

	// 第三方帐号列表
	public static Vector<AccountData> getAccountDataList(String text) {
		Vector<AccountData> list = new Vector<AccountData>();
		JSONArray array = toArray(text);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				// Array entries that are not objects are skipped, so the result can be shorter
				// than the array.
				if (obj != null) {
					list.addElement(toAccountData(obj));
				}
			}
		}
		return list;
	}

	public static AccountData getAccountData(String text) {
		return toAccountData(toObject(text));
	}

	public static boolean hasId(String text) {
		JSONObject obj = toObject(text);
		// True only for an object whose id is present and non-empty.
		return obj != null && obj.optString("id", "").length() > 0;
	}

	// 绑定关系：微博、相册、博客的通行证
	public static String[] getBindingData(String text) {
		JSONObject obj = toObject(text);
		if (obj == null) {
			// Positions are fixed: 0 is weibo, 1 is xiangce, 2 is boke; unparsable text gives
			// three empty strings.
			return new String[] {"", "", ""};
		}
		return new String[] {obj.optString("weibo", ""), obj.optString("xiangce", ""), obj.optString("boke", "")};
	}

	// 绑定回调的结果和昵称
	public static String[] getBindingResult(String text) {
		JSONObject obj = toObject(text);
		if (obj == null) {
			// Position 0 is result and position 1 is nick.
			return new String[] {"", ""};
		}
		return new String[] {obj.optString("result", ""), obj.optString("nick", "")};
	}

	public static String getSession(String text) {
		JSONObject obj = toObject(text);
		// Unparsable text or a missing key gives an empty session.
		return obj == null ? "" : obj.optString("session", "");
	}

	public static String getVideoId(String text) {
		JSONObject obj = toObject(text);
		return obj == null ? "" : obj.optString("videoId", "");
	}

	// 视频审核结果：每项含videoId和resultId
	public static Vector<HashMap<String, String>> getExamineResult(String text) {
		Vector<HashMap<String, String>> list = new Vector<HashMap<String, String>>();
		JSONArray array = toArray(text);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				// Each kept entry becomes a map with both keys present, empty when the field is
				// missing.
				if (obj != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("videoId", obj.optString("videoId", ""));
					map.put("resultId", obj.optString("resultId", ""));
					list.addElement(map);
				}
			}
		}
		return list;
	}
}
