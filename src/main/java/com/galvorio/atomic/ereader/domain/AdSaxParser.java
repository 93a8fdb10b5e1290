/*
 * Fetches an ad XML document through CacheManager and reads the text of the creative and click
 * elements under a link root into a map keyed by those element names. The single instance keeps
 * the context from its first getInstance call. replaceTestUrl rewrites the creative address onto a
 * test host in the same map and returns it.
 */
package com.galvorio.atomic.ereader.domain;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.galvorio.atomic.ereader.util.CacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * SAX 解析广告相关的内容
 */
public class AdSaxParser {
	
	private static final String TAG = "AdSaxParser";
	
	private static AdSaxParser instance;
	
	private Context mContext;
	
	public static final String LINK = "link";
	public static final String CREATIVE = "creative";
	public static final String CLICK = "click";
	
	private AdSaxParser(Context context) {
		mContext = context;
	}
	
	public static AdSaxParser getInstance(Context context) {
		if (instance == null) {
			instance = new AdSaxParser(context);
		}
		return instance;
	}
	
	/**
	 * 读取广告
	 * 
	 * @param url 广告的url
	 * @param hasUpdate 是否编辑期已有新内容
	 */
	public Map<String, String> loadAdsense(String url, boolean hasUpdate) {
  	    // hasUpdate true turns cache scanning off, so the file is downloaded again and the cached
  	    // copy overwritten; false reuses a cached copy when one exists.
  	    String content = CacheManager.getInstance(mContext).loadFile(url, !hasUpdate, CacheManager.AD_CACHE_FREFIX);
  	    final Map<String, String> ad = new HashMap<String, String>(2);
  	    RootElement root = new RootElement(LINK);
  	    root.getChild(CREATIVE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ad.put(CREATIVE, body);
			}
		});
  	    root.getChild(CLICK).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				ad.put(CLICK, body);
			}
		});
  	    // Empty or malformed content makes parse throw; the error is logged and the map is
  	    // returned with whatever was read before, possibly empty.
  	    try {
			Xml.parse(content, root.getContentHandler());
		} catch (Exception e) {
			Log.e(TAG, "loadAdsense Exception:" + e.getMessage());
		}
  	    
        return ad;
	}
	
	/**
	 * 以测试环境替换真实图片地址
	 */
	public Map<String, String> replaceTestUrl(Map<String, String> map) {
		String imgUrl = map.get(CREATIVE);
		if (imgUrl != null) {
			imgUrl = imgUrl.replace("img.reader.example", "192.168.9.111:8080");
			map.put(CREATIVE, imgUrl);
		}
		return map;
	}
}
