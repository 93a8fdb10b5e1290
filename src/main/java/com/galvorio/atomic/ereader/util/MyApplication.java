/*
 * Application subclass that on startup creates one shared AsyncImageLoader on the application
 * context and calls CrashHandler.init only when the build is not debuggable.
 */
package com.galvorio.atomic.ereader.util;

import android.content.pm.ApplicationInfo;

import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.view.asyncimage.AsyncImageLoader;

public class MyApplication extends App {
	public AsyncImageLoader asyncImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		asyncImageLoader = new AsyncImageLoader(getApplicationContext());
		CrashHandler crashHandler = CrashHandler.getInstance();
		//调试的时候不记录异常信息
        if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
        	crashHandler.init(getApplicationContext());
        }
	}
}
