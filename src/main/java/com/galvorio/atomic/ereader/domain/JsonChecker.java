/*
 * Downloads a remote JSON fragment, reads root.updateTime and compares it as a number with a local
 * timestamp, reporting in a CheckerResult whether the server copy is newer.
 */
package com.galvorio.atomic.ereader.domain;

import android.text.TextUtils;
import android.util.Log;

import com.galvorio.atomic.ereader.util.IOUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * 判断Json是否有更新
 */
public class JsonChecker {
	
	public static final String TAG = "Json";
	private static JsonChecker mChecker;
	
	private JsonChecker() {}
	
	public static JsonChecker getInstance() {
		if (mChecker == null) {
			mChecker = new JsonChecker();
		} 
		return mChecker;
	}
	
	/**
	 * 检查当连接中的更新时间是否比本地的要新
	 * 
	 * @param httpPath 远程文件路径
	 * @param local 本地时间戳
	 */
	public CheckerResult hasUpdate(String httpPath, String local) {
		CheckerResult result = new CheckerResult();
		try {
			URL url = new URL(httpPath);
			// The body is wrapped in braces, so the remote file holds bare members such as the
			// root object without an enclosing object.
			String rootStr = "{" + IOUtils.readInStream(url.openStream()) + "}";
			JSONObject json = new JSONObject(rootStr);
			
			JSONObject root = json.optJSONObject("root");
			String server = root.optString("updateTime");
			if (TextUtils.isEmpty(local)) {
				result.server = server;
				result.hasUpdate = true;
			} else {
				// Example: local 100 and server 200 give hasUpdate true with server 200; equal
				// values keep the defaults false and empty. A missing root or non-numeric text
				// lands in the catch with hasUpdate false.
				if (Long.parseLong(local) < Long.parseLong(server)) {
					result.server = server;
					result.hasUpdate = true;
				}
			}
		} catch(Exception e) {
			result.hasUpdate = false;
			Log.e(TAG, "error occur!:" + e.getMessage());
		}
		return result;
	}
	
	public class CheckerResult {
		public String server = "";
		public boolean hasUpdate = false;
	}
}
