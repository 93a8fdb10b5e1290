/*
 * Downloads one url to a local file on its own thread, retrying failed attempts, and exposes
 * status and progress for polling from other threads. Status moves from pending to running in
 * start, to installing while the optional callback handles the finished file, and to finished
 * after the last attempt. The handler, if still reachable through its soft reference, then gets a
 * STATUS_FINISHED message.
 */
package com.galvorio.atomic.ereader.util;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载线程
 */
public class HttpThread extends Thread{

	private static final String TAG = "Download";
	/**
	 * Indexed by the STATUS_ constants, so their values must stay 0 to 3 in this order.
	 */
	private String[] mStatusString  = new String[]{"队列中",  "下载中", "安装中", "已完成"};
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_INSTALLING = 2;
	public static final int STATUS_FINISHED = 3;
	private boolean mError = false;
	private Exception mException = null;
	private int mStatus = STATUS_PENDING;
	private volatile int mDownLoaded = 0;
	private volatile int mTotalSize;
	private String mName;
	private String mUrl;
	private String mLocal;
	private Callback mCallback;
	private SoftReference<Handler> mHandler;
								
	
	/**
	 * 构造方法
	 * 
	 * @param name 任务名称
	 * @param url 下载路径
	 * @param local 本地存放路径
	 */
	public HttpThread(String name, String url, String local, Handler handler) {
		this.mName = name;
		this.mUrl = url;
		this.mLocal = local;
		mHandler = new SoftReference<Handler>(handler);
	}
	
	@Override
	public void start() {
		// Only a pending thread is started; after the switch to RUNNING a repeated call does
		// nothing.
		if (getStatus() == HttpThread.STATUS_PENDING) {
			synchronized (this) {
				mStatus = STATUS_RUNNING;
			}
			super.start();
		}
	}

	@Override
	public void run() {
		Log.d(TAG, "Begining download---> " + mUrl +" <---to[ " + this.mLocal + "]");
		int retryRest = 3;
		boolean done;
		while (!(done = doDownload()) && --retryRest > 0);
		synchronized (this) {
			mError = !done;
			mStatus = STATUS_FINISHED;
		}
		Handler handler = getHandler();
		if (handler != null) {
			handler.sendEmptyMessage(STATUS_FINISHED);
		}
	} 

	/**
	 * 执行下载方法实现类
	 */
	public boolean doDownload() {
		// Progress is reset so a retry counts from zero.
		mTotalSize = 0;
		mDownLoaded = 0;
		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try { 
			URL myURL = new URL(mUrl); 
			URLConnection conn = myURL.openConnection(); 
			conn.connect(); 

			is = conn.getInputStream(); 
			mTotalSize = conn.getContentLength(); 

			// With no local path the file goes to the CacheManager name for the url, without a
			// prefix.
			String targetUrl = (mLocal != null) ? mLocal : CacheManager.getCacheFileName(mUrl);
			file = new File(targetUrl);
			fos = new FileOutputStream(file); 

			byte buf[] = new byte[1024]; 
			int numread; 
			while ((numread = is.read(buf)) != -1) { 
				fos.write(buf, 0, numread); 
				mDownLoaded += numread;
			} 
			fos.close();
			try { 
				is.close(); 
			} catch (Exception ex) { 
				Log.e(TAG, "error: " + ex.getMessage(), ex); 
			} 

			// The callback runs on this download thread after the file is closed; if it throws,
			// the catch below deletes the file and the attempt counts as failed.
			if (mCallback != null) {
				synchronized (this) {
					mStatus = STATUS_INSTALLING;
				}
				mCallback.doWithUrl(targetUrl);
			}
			return true;
		} catch (Exception e) { 
			Log.e(TAG, "error: " + e.getMessage()); 
			mException = e;
			IOUtils.closeQuite(fos);
			IOUtils.closeQuite(is);
			if (file != null) {
				file.delete();
			}
		} 
		return false;
	}
	
	public int getStatus() {
		synchronized (this) {
			return mStatus;
		}
	}
	
	public String getStatusString() {
		synchronized (this) {
			return mStatusString[mStatus];
		}
	}
	
	/**
	 * 获取下载百份比
	 */
	public int getPercent() {
		synchronized (this) {
			// The long cast keeps mDownLoaded * 100 from overflowing int on files over about 21
			// MB; for example 512 of 2048 bytes gives 25.
			return (mTotalSize == 0) ? 0 : (int) ((long) mDownLoaded * 100 / mTotalSize);
		}
	}
	
	public String getTaskName() {
		return this.mName;
	}
	
	/**
	 * 是否有错误
	 */
	public boolean hasError() {
		return mError;
	}
	
	/**
	 * 获取异常
	 */
	public Exception getException() {
		return mException;
	}
	
	public void setHandler(Handler handler) {
		mHandler = new SoftReference<Handler>(handler);
	}
	
	public Handler getHandler() {
		return mHandler != null ? mHandler.get() : null;
	}

	@Override
	public long getId() {
		// Threads for the same url report the same id.
		return mUrl.hashCode();
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	/**
	 * 下载回调接口
	 */
	public interface Callback {
		void doWithUrl(String url);
	}
}
