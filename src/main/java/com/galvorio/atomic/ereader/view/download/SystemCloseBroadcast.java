/*
 * Logs each received broadcast, which the class comment names the shutdown event, and calls
 * DownloadManager.getInstance().close() regardless of the intent's contents.
 */
package com.galvorio.atomic.ereader.view.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 系统关机广播接收事件
 */
public class SystemCloseBroadcast extends BroadcastReceiver {
	private static final String TAG = "SystemCloseBroadcast";
	@Override
	public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"系统关机，保存所有下载！");
			//保存所有任务，停止所有任务运行
			DownloadManager.getInstance().close();
	}
}
