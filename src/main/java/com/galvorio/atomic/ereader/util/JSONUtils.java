package com.galvorio.atomic.ereader.util;

import com.galvorio.atomic.ereader.view.VersionData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON数据解析工具类
 */
public class JSONUtils {
	/**
	 * data must be the body of an object, such as "\"root\":{...}", because braces are added
	 * around it. Throws JSONException when there is no "root" object.
	 */
	public static JSONObject getJSONObject(String data) throws JSONException {
		String src =  "{" + data + "}";
		return new JSONObject(src).getJSONObject("root");
	}
	
	/**
	 * updateTime and version are required, and getString throws if either is absent. downloadUrl
	 * falls back to "". The result always holds a one-element list.
	 */
	public static VersionData parseToVersionData(String data) throws JSONException {
		JSONObject obj = getJSONObject(data);
		VersionData vData = new VersionData();
		VersionData.Version version = new VersionData.Version();
		version.setDownloadUrl(obj.optString("downloadUrl"));
		version.setUpdateTime(obj.getString("updateTime"));
		version.setVersion(obj.getString("version"));
		List<VersionData.Version> list = new ArrayList<VersionData.Version>();
		list.add(version);
		vData.setVersionData(list);
		return vData;
	}

}
