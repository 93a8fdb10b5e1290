/*
 * Window helpers for an Activity: hiding the title bar and switching to full screen.
 */
package com.galvorio.atomic.ereader.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtils {
	
	/**
	 * 去除标题栏
	 * 
	 * @param activity Activity必须在context之前调用
	 */
	public static void removeTitleBar(Activity activity) {
		// Android accepts requestWindowFeature only before content is added, so this must run
		// before setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		activity.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * 全屏
	 */
	public static void fullScreen(Activity activity) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activity.getWindow().setAttributes(params);
        // FLAG_LAYOUT_NO_LIMITS lets the window layout extend past the screen decorations.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

}
