/*
 * Builds HttpClient request objects for the server API. getNormalRequest is the common base: it
 * appends query parameters via joinUrlAndParams and picks the method class. The MBlog builders
 * first add shared parameters with setBaseUriParams and then an Authorization header. From there
 * the post builder adds a UTF-8 form body, the binding builder sends two passport values as query
 * parameters, and the maintain builder wraps one slice of a file in a multipart body, carrying
 * upload metadata in headers.
 */
package com.sohu.t.dante.http;

import android.text.TextUtils;

import com.sohu.t.dante.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

public class RequestData {
	public static HttpRequestBase getNormalRequest(String url,
						Map<String, String> urlParams,Http.HttpMethod method,byte[] postData) {
		String urlString = joinUrlAndParams(url, urlParams);
		HttpRequestBase request = null;

		if (method.equals(Http.HttpMethod.POST)) {
			request = new HttpPost(urlString);
			if (postData != null) {
				ByteArrayEntity en = new ByteArrayEntity(postData);
				((HttpPost) request).setEntity(en);
			}
		} else if (method.equals(Http.HttpMethod.GET)) {
			request = new HttpGet(urlString);
		} else if (method.equals(Http.HttpMethod.DELETE)) {
			request = new HttpDelete(urlString);
		}
		return request;
	}
	
	public static HttpRequestBase getMBlogAuthorizationRequest(
			String uri, Map<String, String> map, String authorization) {
		// A null map is replaced. A caller's map is changed in place, so the added base keys stay
		// in it afterwards.
		if (map == null) {
			map = new HashMap<String, String>();
		}
		
		setBaseUriParams(map);
		
		HttpRequestBase request = getNormalRequest(uri, map,
				Http.HttpMethod.GET,null);
		request.addHeader("Authorization", authorization);
		
		return request;
	}
	
	/**
	 * put overwrites any caller entries with the same keys. The "i" and "s" keys are added only
	 * when Config has a non-empty value.
	 */
	private static void setBaseUriParams(Map<String, String> map) {
		map.put("key", Config.getKey());
		map.put("from", "47037");
		map.put("version", Config.getVersion());
		if(!TextUtils.isEmpty(Config.imei)){
			map.put("i", Config.imei);// IMEI号
		}
		if(!TextUtils.isEmpty(Config.imsi)){
			map.put("s", Config.imsi);// IMSI号
		}
	}

	// 通用的请求数据
	public static HttpRequestBase getMBlogBasicRequest(String uri,
			Http.HttpMethod method,Map<String, String> map,
			byte[] data) {
		
		if (map == null) {
			map = new HashMap<String, String>();
		}
		
		setBaseUriParams(map);

		HttpRequestBase request = getNormalRequest(uri, map, method, data);
		// The header value comes from Config here, unlike getMBlogAuthorizationRequest, where the
		// caller passes it.
		request.addHeader("Authorization", Config.getAuthorization());
		return request;
	}

	public static HttpRequestBase getMBlogPostRequest(String uri,Map<String, String> map,
				Map<String,String> msg) {
		// Built with null data, so there is no entity yet; the form entity set below becomes the
		// body.
		HttpRequestBase request = getMBlogBasicRequest(uri,
				Http.HttpMethod.POST,map, null);
		try {
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			// A null msg yields an empty form body. Field order follows the map's keySet
			// iteration.
			if(msg!=null){
				Set<String> keys = msg.keySet();
				for(String key : keys){
					values.add(new BasicNameValuePair(key, msg.get(key)));
				}
			}
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					values, "UTF-8");// 发表微博内容
			((HttpPost) request).setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return request;
	}

	// 帐号绑定的请求数据
	public static HttpRequestBase getMBlogBindingRequest(String uri,
			String pPassport, String vPassport) {
		Map<String, String> map = new HashMap<String, String>();
		// joinUrlAndParams encodes these values. For example, "a b" becomes "a+b" on the wire.
		map.put("p_passport", pPassport);
		map.put("v_passport", vPassport);
		return getMBlogBasicRequest(uri,
				Http.HttpMethod.GET,map, null);
	}

	// 微博发送的请求数据
	public static HttpRequestBase getMBlogMaintainRequest(String uri,
			String fileName, byte[] data, int offset, int count,
			MaintainStatusData statusData) {
		// The chunk's byte offset in the file. For example, sendSize 204800 sends start=204800.
		Map<String, String> map = new HashMap<String, String>();
		map.put("start", String.valueOf(statusData.sendSize));// 起始位置
		HttpRequestBase request = getMBlogBasicRequest(uri,
				Http.HttpMethod.POST,map, null);
		try {
			// sendText must not be null, because URLEncoder.encode rejects a null string.
			request.addHeader("status",
					URLEncoder.encode(statusData.sendText, "UTF-8"));// 发送的文字
																		// 处理中文
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (TextUtils.isEmpty(statusData.session) == false) {
			request.addHeader("fileid", statusData.session);// 文件标识
		}

		// Both coordinates must be non-empty; with only one present, neither header is sent.
		if (!TextUtils.isEmpty(statusData.longitude) && !TextUtils.isEmpty(statusData.latitude)) {
			request.addHeader("long", statusData.longitude);// 经度
			request.addHeader("lat", statusData.latitude);// 纬度
		}

		request.addHeader("fileend", String.valueOf(statusData.isFileEnd));// 是否为文件的最后一块
		request.addHeader("share", String.valueOf(statusData.isShare));// 是否同时分享
		System.out.println("data.appIds----------->"+statusData.appIds);
		// A null appIds is sent as the text "null".
		request.addHeader("appids",
				String.valueOf(statusData.appIds));// 不同平台对应的appIds
		final String twoHyphens = "--";
		final String end = "\r\n";

		final String boundary = "7dbdc1c3908ae";
		request.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The encoded name serves as both the form field name and the filename.
			String key = URLEncoder.encode(fileName, "UTF-8");// 处理中文
			// Body layout: the opening boundary line, the disposition and content-type lines, a
			// blank line, the raw bytes, a CRLF, and finally the closing boundary followed by
			// "--".
			baos.write((twoHyphens + boundary + end).getBytes());
			baos.write(("Content-Disposition: form-data; name=\"" + key+ "\";"+ "filename=\"" + key + "\"" + end).getBytes());
			baos.write(("Content-Type: application/octet-stream" + end).getBytes());
			baos.write((end).getBytes());
			// Writes count bytes starting at offset, so offset + count must not exceed
			// data.length. For example, offset 4096 with count 4096 sends bytes 4096 to 8191.
			baos.write(data, offset, count);
			baos.write((end).getBytes());
			baos.write((twoHyphens + boundary + twoHyphens + end).getBytes());
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The whole chunk is kept in memory, and toByteArray copies it once more.
		ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
		
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		((HttpPost) request).setEntity(entity);

		return request;
	}
	
	// 拼接链接和参数
	public static String joinUrlAndParams(String url,
			Map<String, String> partPara) {
		if (partPara == null) {
			return url;
		}
		String params = "";
		Set<String> keys = partPara.keySet();
		for (String key : keys) {
			// The one-argument encode uses the platform default charset and turns a space into
			// "+".
			params = params + "&" + key + "="
					+ URLEncoder.encode(partPara.get(key));
		}
		if (url.indexOf("?") < 0) {
			return url + "?" + params.substring(1);
		} else {
			return url + params;
		}
	}
}
