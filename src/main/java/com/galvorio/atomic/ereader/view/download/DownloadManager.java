/*
 * Builds the on-disk layout for downloads and hands task control to a shared scheduler. The static
 * helpers turn a content type, an ID and a source URL into a catalog path and into the temp, zip,
 * serialized-object and cover file names that DownloadTask uses, so all of one task's files sit in
 * a single directory. The state constants are distinct powers of two, from 1 to 512, and serve
 * both as task states and as Handler message codes. The singleton forwards start, pause, cancel
 * and the queue settings to the scheduler returned by TaskSchedule.getDownloadInstance().
 */
package com.galvorio.atomic.ereader.view.download;

import android.util.Log;

import com.galvorio.atomic.ereader.util.CacheManager;

import java.io.File;

public class DownloadManager {
	private static final String TAG = "DownloadManager";
	public static final String PAPER = "paper";// 报类型
	public static final String MAGEZINE = "magazine";// 杂志
	public static final String DOWNLOADING_FILE_SUFFIX_NAME = "temp"; // 下载中临时文件扩展名
	public static final String DOWNLOADED_FILE_SUFFIX_NAME = "zip";// 下载zip文件扩展名
	public static final String COVER_IMAGE_FILE_NAME = "cover.jpg"; //封面文件名
	/**
	 * Each code is its own bit value, so no two codes collide; TASK_RESET_TOTALSIZE and
	 * TASK_FLAG_UNZIP are sent as message codes and have no text in getStateString.
	 */
	public static final int TASK_FLAG_WAIT = 1;// 等待中状态标识
	public static final int TASK_FLAG_PREPARING = 2;// 准备中状态标识
	public static final int TASK_FLAG_PREPAREED = 4;// 已经准备状态标识
	public static final int TASK_FLAG_RUNING = 8;// 任务运行中状态标识
	public static final int TASK_FLAG_PAUSE = 16;// 暂停状态标识
	public static final int TASK_RESULT_CANCLE = 32;// 已经取消任务状态标识
	public static final int TASK_RESULT_ERROR = 64;// 任务出错状态标识
	public static final int TASK_RESULT_SUCCESS = 128;// 任务完成状态标识
	public static final int TASK_RESET_TOTALSIZE = 256; //重置totalSize
	public static final int TASK_FLAG_UNZIP = 512;   //正在解压
	
	public static final String DOWNLOAD_ROOT_CATALOG = CacheManager.CACHE_DIRECTORY
			+ "local/"; // 下载文件根文件夹

	/**
	 * The type is checked before the ID, so a bad type throws even when the ID is also empty.
	 * Example: type "paper" with ID "42" gives CACHE_DIRECTORY + "local/paper/42/"; any type other
	 * than PAPER or MAGEZINE, or an empty or null ID, throws a RuntimeException. The trailing "/"
	 * lets callers append a file name directly.
	 */
	public static final String getDownloadFileSaveCatalog(String contentType,
			 String numID) {
		StringBuilder downloadCatalog = new StringBuilder();
		downloadCatalog.append(DOWNLOAD_ROOT_CATALOG);
		if (DownloadManager.PAPER.equals(contentType)) {
			downloadCatalog.append(DownloadManager.PAPER);
		} else if (DownloadManager.MAGEZINE.equals(contentType)) {
			downloadCatalog.append(DownloadManager.MAGEZINE);
		} else {
			throw new RuntimeException("报刊类型参数不正确,无法生成正确的下载目录！");
		}
		downloadCatalog.append("/");
		if ("".equals(numID) || null == numID) {
			throw new RuntimeException("报刊编号参数为空,无法生成正确的下载目录！");
		}
		downloadCatalog.append(numID);
		downloadCatalog.append("/");
		return downloadCatalog.toString();
	}

	/**
	 * Throws on a null or empty URL. The prefix is the name between the last "/" and the last
	 * ".", so ".../20121201.zip" gives "20121201"; a last segment without a "." is taken whole.
	 * The temp and zip names are both built from this prefix, so a task's two files differ only
	 * in extension.
	 */
	public static final String getDownloadFilePrefixName(String sourceURL) {
		if ("".equals(sourceURL) || null == sourceURL) {
			throw new RuntimeException("下载地址为空,无法生成正确的下载文件前缀名称！");
		}
		int startIndex = sourceURL.lastIndexOf("/") + 1;
		int endIndex = sourceURL.lastIndexOf(".");
		return sourceURL.substring(startIndex, endIndex < startIndex ? sourceURL.length() : endIndex);
	}

	public static final String getDownloadingFileName(String sourceURL) {
		StringBuilder downloadingFileName = new StringBuilder();
		downloadingFileName.append(DownloadManager
				.getDownloadFilePrefixName(sourceURL))
				.append(".");
		downloadingFileName.append(DownloadManager.DOWNLOADING_FILE_SUFFIX_NAME); 
		return downloadingFileName.toString();
	}
	
	public static final String getDownloadedFileName(String sourceURL) {
		StringBuilder downloadingFileName = new StringBuilder();
		downloadingFileName.append(DownloadManager
				.getDownloadFilePrefixName(sourceURL))
				.append(".");
		downloadingFileName.append(DownloadManager.DOWNLOADED_FILE_SUFFIX_NAME); 
		return downloadingFileName.toString();
	}
	
	/**
	 * Returns the same catalog as the downloads, so a task's .obj file lies next to its temp and
	 * zip files.
	 */
	public static final String  getSerializeFileSaveCatalog(String contentType,String numID){
		return DownloadManager.getDownloadFileSaveCatalog(contentType, numID);
	}
	
	/**
	 * The name is the URL's decimal hash plus ".obj", so the same URL always maps to the same
	 * file; a negative hash keeps its minus sign, e.g. -123 gives "-123.obj". A null URL throws a
	 * NullPointerException.
	 */
	public static String getSerializeFileName(String url){
		return String.valueOf(new StringBuilder(String.valueOf(url.hashCode())).append(".obj"));
	}
	
	/**
	 * This is also the download catalog and is keyed by type and ID only, so tasks that share a
	 * type and ID share one cover.jpg.
	 */
	public static final String getCoverFileSaveCatalog(String contentType,
			String numID){
		return DownloadManager.getDownloadFileSaveCatalog(contentType, numID);
	}
	
	/**
	 * Maps a state code to its display text; a code without a case, such as TASK_RESET_TOTALSIZE,
	 * TASK_FLAG_UNZIP or the 0 of an unset state, gives an empty string.
	 */
	public static String getStateString(int state){
		String result="";
		switch (state) {
		case TASK_FLAG_WAIT:
			result = "等待中";
			break;
		case TASK_FLAG_PREPARING:
			result = "正在准备";
			break;
		case TASK_FLAG_PREPAREED:
			result = "已经准备";
			break;
		case TASK_FLAG_RUNING:
			result = "正在下载";
			break;
		case TASK_FLAG_PAUSE:
			result = "已经暂停";
			break;
		case TASK_RESULT_CANCLE:
			result = "已经取消";
			break;
		case TASK_RESULT_ERROR:
			result = "下载出错";
			break;
		case TASK_RESULT_SUCCESS:
			result = "完成下载";
			break;
		default:
			break;
		}
		return result;
	}
	
	static {
		// Runs when the class loads, after DOWNLOAD_ROOT_CATALOG is set because static
		// initializers run in textual order, so the root exists before any catalog below it is
		// made.
		File file = new File(DOWNLOAD_ROOT_CATALOG);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	private TaskSchedule schedule;

	private static DownloadManager downloadManager = null;
	
	/**
	 * Created on the first call and reused afterwards, so every caller shares one scheduler
	 * through it.
	 */
	public static DownloadManager getInstance(){
		if(null==downloadManager){
			downloadManager=new DownloadManager();
		}
		return downloadManager;
	}

	private DownloadManager() {
		schedule = TaskSchedule.getDownloadInstance();
	}

	public void start(DownloadTask downloadTask) {
		Log.i(TAG,"开始下载");
		schedule.start(downloadTask);
	}

	public void pause(String sourceURL) {
		schedule.pause(sourceURL);
	}
	
	public void pause(DownloadTask downloadTask) {
		schedule.pause(downloadTask);
	}

	public void cancel(String sourceURL) {
		schedule.cancel(sourceURL);
	}
	
	public void cancel(DownloadTask downloadTask) {
		schedule.cancel(downloadTask);
	}
	
	public void removeErrorOrSuccessTask(){
		schedule.removeErrorOrSuccessTask();
	}

	public boolean isDownloading(String sourceURL) {
		return schedule.isDownloading(sourceURL);
	}
	
	public boolean isIdle(){
		return schedule.isIdle();
	}

	public int getMaxRuningSize() {
		return schedule.getMaxRuningSize();
	}

	public void setMaxRuningSize(int maxRuningSize) {
		schedule.setMaxRuningSize(maxRuningSize);
	}

	public void close() {
		schedule.close();
	}
	public void open(){
		schedule.open();
	}
	
}
