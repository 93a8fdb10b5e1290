/*
 * Builds the request URLs for the reader's JSON feeds and its logging service. Fixed feeds are
 * static constants, each HOST_PREFIX + name + ".json", most with an "_update" twin. Per-catalog
 * and per-issue URLs come from instance methods that put their arguments into String.format
 * patterns, so callers reach them through getInstance.
 */
package com.galvorio.atomic.ereader.util;

public class XPlusUrlHelper {

	/**
	 * Feed JSON comes from HOST_PREFIX, while log, quit, register and search go to LOG_PREFIX on
	 * port 8080.
	 */
	private static final String HOST_PREFIX = "http://wireless.reader.example/json/";
	private static final String LOG_PREFIX = "http://wireless.reader.example:8080/ReaderWireless/";
	private static final String URL_SUFFIX = ".json";

	public static final String URL_HOME = HOST_PREFIX + "home" + URL_SUFFIX;
	public static final String URL_AD = HOST_PREFIX + "ad" + URL_SUFFIX;
	public static final String URL_MAGZINE_ALL = HOST_PREFIX + "magazine_all" + URL_SUFFIX;
	public static final String URL_PAPER_ALL = HOST_PREFIX + "newspaper_all" + URL_SUFFIX;

	public static final String URL_HOME_UPDATE = HOST_PREFIX + "home_update" + URL_SUFFIX;
	public static final String URL_AD_UPDATE = HOST_PREFIX + "ad_update" + URL_SUFFIX;
	public static final String URL_MAGZINE_ALL_UPDATE = HOST_PREFIX + "magazine_all_update" + URL_SUFFIX;
	public static final String URL_PAPER_ALL_UPDATE = HOST_PREFIX + "newspaper_all_update" + URL_SUFFIX;

	/**
	 * URL_LOG and URL_QUIT end in "?" and URL_SEARCH ends in "key=", so each ends ready for a
	 * query string to be appended.
	 */
	public static final String URL_LOG = LOG_PREFIX + "log?";
	public static final String URL_QUIT = LOG_PREFIX + "quit?";
	public static final String URL_LOG_REGISTER = LOG_PREFIX + "regisiter";

	public static final String URL_SEARCH = LOG_PREFIX + "servlet/Search?key=";


	private XPlusUrlHelper() {
	}

	/**
	 * catalog is inserted through %s as given, and a null becomes the text "null"; for catalog "3"
	 * this yields HOST_PREFIX + "magazine_channel3.json".
	 */
	public String channelList(String catalog) {
		return String.format(HOST_PREFIX + "magazine_channel%s" + URL_SUFFIX, catalog);
	}
	
	public String channelListhasUpdate(String catalog) {
		return String.format(HOST_PREFIX + "magazine_channel%s_update" + URL_SUFFIX, catalog);
	}

	public String areaList(String catalog) {
		return String.format(HOST_PREFIX + "newspaper_area%s" + URL_SUFFIX, catalog);
	}
	
	public String areaListhasUpdate(String catalog) {
		return String.format(HOST_PREFIX + "newspaper_area%s_update" + URL_SUFFIX, catalog);
	}
	
	public String magzineHistory(String catalog) {
		return String.format(HOST_PREFIX + "magazine/%s"+URL_SUFFIX, catalog);
	}
	
	public String magzineHistoryUpdate(String catalog) {
		return String.format(HOST_PREFIX + "magazine/%s_update"+URL_SUFFIX, catalog);
	}
	
	public String paperHistory(String catalog) {
		return String.format(HOST_PREFIX + "newspaper/%s"+URL_SUFFIX, catalog);
	}
	
	public String paperHistoryUpdate(String catalog) {
		return String.format(HOST_PREFIX + "newspaper/%s_update"+URL_SUFFIX, catalog);
	}
	
	//杂志该期封面接口
	public String magzineCover(String catalog) {
		return String.format(HOST_PREFIX + "magazine/introduction/%s"+URL_SUFFIX, catalog);
	}
	
	//杂志该期封面接口
	public String magzineCoverUpdate(String catalog) {
		return String.format(HOST_PREFIX + "magazine/introduction/%s_update"+URL_SUFFIX, catalog);
	}
	
	//报纸该期封面
	public String paperCover(String catalog) {
		return String.format(HOST_PREFIX + "newspaper/introduction/%s"+URL_SUFFIX, catalog);
	}
	
	//报纸该期封面
	public String paperCoverUpdate(String catalog) {
		return String.format(HOST_PREFIX + "newspaper/introduction/%s_update"+URL_SUFFIX, catalog);
	}
	
	/**
	 * Example: uid "u1" and date "d1" give HOST_PREFIX + "magazine/android/a/s/u1/d1/.json", while
	 * magzineDownload with the same arguments gives ".../u1/d1.zip.json".
	 */
	public String magzineOnline(String uid, String date) {
		return String.format(HOST_PREFIX + "magazine/android/a/s/%s/%s/"+URL_SUFFIX, uid, date);
	}
	
	public String magzineDownload(String uid, String date) {
		return String.format(HOST_PREFIX + "magazine/android/a/s/%s/%s.zip"+URL_SUFFIX, uid, date);
	}
	
	public String paperOnline(String uid, String date) {
		return String.format(HOST_PREFIX + "newspaper/android/a/s/%s/%s/"+URL_SUFFIX, uid, date);
	}
	
	public String paperDownload(String uid, String date) {
		return String.format(HOST_PREFIX + "newspaper/android/a/s/%s/%s.zip"+URL_SUFFIX, uid, date);
	}

	// Singleton
	private static XPlusUrlHelper instance;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static XPlusUrlHelper getInstance() {
		if (instance == null)
			instance = new XPlusUrlHelper();
		return instance;
	}

}
