/*
 * Turns a WebView into a page turner for a folder of HTML pages named index.html, v<N>.html and
 * n<N>.html. GestureListener maps a leftward fling to toNext and a rightward one to toPrevious.
 * Both methods build the new URL by keeping the current one up to its last slash and swapping the
 * file name. toNext also has a hidden second WebView load the page after the one shown. The
 * hosting Context must be a NavigationActivity, whose isPaper() decides where paging after
 * index.html starts and ends.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class MyWebView extends WebView {
	private String mNext;
	private String mPrevious;
	private WebView mBackground;
	private int mMaxPage;
	private Context mContext;
	/**
	 * Cast from getContext() in onCreate, so creating this view in any other context throws
	 * ClassCastException.
	 */
	private NavigationActivity mReader;
	private GestureDetector mGestureDetector;

	public void setMaxPage(int page) {
		this.mMaxPage = page;
	}

	public String getNext() {
		return mNext;
	}
	
	private void onCreate() {
		mBackground = new WebView(mContext);
		mReader = (NavigationActivity) getContext();
		mGestureDetector = new GestureDetector(mContext, new GestureListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector's result is ignored and normal WebView handling still runs, so scrolling
		// and links keep working alongside flings.
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public static final int FLING_MIN_DISTANCE = 100;
		public static final int FLING_MIN_VELOCITY = 80;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Distances are in pixels, velocity in pixels per second. Example: a fling from x=400
			// to x=250 covers 150 px leftward, above 100, so with a speed above 80 the next page
			// loads. The two tests need opposite directions, so at most one fires.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				toNext();
			}
			if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				toPrevious();
			}
			return false;
		}
	}

	public MyWebView(Context context) {
		super(context);
		this.mContext = context;
		onCreate();
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		onCreate();
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		onCreate();
	}

	/**
	 * Looks up setNewZoomScale on WebView by name through reflection; if it is absent, nothing
	 * happens. scaleValue is a percent: 150 gives 1.5f.
	 */
	public static void setScaleValue(View webview, double scaleValue) {
		Method method = null;
		try {
			// Only methods declared on WebView itself are searched; if several share the name, the
			// last one found is used.
			Method[] methods = WebView.class.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equals("setNewZoomScale")) {
					method = m;
				}
			}
			if (method != null) {
				method.setAccessible(true);
				method.invoke(webview, (float) (scaleValue / 100.0), true,
						true);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs a page already loaded, since getUrl() is used directly. Example: on .../book/v3.html
	 * the base is .../book/ and page 3 becomes 4, so v4.html is shown and v5.html preloaded.
	 */
	private void toNext() {
		int page;
		String url = this.getUrl().substring(0,
				this.getUrl().lastIndexOf("/") + 1);
		page = getPageNo(getUrl());
		// Clamped to mMaxPage: with max 10 on v10.html, "next" loads v10.html again. A caller
		// that knows no total passes -1 or nothing, and then no clamp applies.
		if (mMaxPage > 0 && (page + 1) > mMaxPage) {
			page = mMaxPage;
		} else
			page = page + 1;

        // 加载下一页，同时在后台预加载再下一页
        String preloadUrl;
		// On the index the page number is 0 and unused; paper editions start at v2.html, others at
		// v1.html.
		if (isIndex()) {
			if (mReader.isPaper()) {
				mNext = url + "v2.html";
                preloadUrl = url + "v3.html";
			} else {
				mNext = url + "v1.html";
                preloadUrl = url + "v2.html";
			}
		} else if (isContent()) {
			mNext = url + "n" + page + ".html";
            preloadUrl = url + "n" + (page+1) + ".html";
		} else {
			mNext = url + "v" + page + ".html";
            preloadUrl = url + "v" + (page+1) + ".html";
		}

        new PreloadTask(mBackground).execute(preloadUrl);
        loadUrl(mNext);
	}

    class PreloadTask extends AsyncTask<String, Void, String> {
        /**
         * doInBackground returns its first argument unchanged, so the task only hands the URL on
         * to onPostExecute.
         */
        WebView mBackgroundWv;

        public PreloadTask(WebView background) {
            this.mBackgroundWv = background;
        }

        @Override
        protected String doInBackground(String... params) {
            return params[0];
        }

        @Override
        protected void onPostExecute(String url) {
            // WebView methods must run on the UI thread, so the preload starts here.
            mBackgroundWv.loadUrl(url);
        }
    }
	
	private void toPrevious() {
		int page;
		String url = this.getUrl().substring(0,
				this.getUrl().lastIndexOf("/") + 1);
		page = getPageNo(getUrl());

		// On the index nothing happens. Page 1, or page 2 of a paper edition, whose first page is
		// v2.html, goes back to index.html; otherwise n5.html goes to n4.html and v5.html to
		// v4.html.
		if (!isIndex()) {
			if (page == 1)
				toIndex();
			else if (page == 2 && mReader.isPaper()) {
				toIndex();
			} else {
				if (isContent())
					mPrevious = url + "n" + (page - 1) + ".html";
				else
					mPrevious = url + "v" + (page - 1) + ".html";
				loadUrl(mPrevious);
			}
		}
	}

	private boolean isContent() {
		// Only the last path segment is tested; index.html starts with "i", so it is never taken
		// as content.
		return this.getUrl()
				.substring(this.getUrl().lastIndexOf("/") + 1).startsWith("n");
	}

	private boolean isIndex() {
		// Case is ignored, so INDEX.html also counts as the index.
		return this.getUrl().substring(this.getUrl().lastIndexOf("/") + 1)
				.equalsIgnoreCase("index.html");
	}

	private void toIndex() {
		String url = this.getUrl().substring(0,
				this.getUrl().lastIndexOf("/") + 1);
		loadUrl(url + "index.html");
	}

	// 文件名去掉首字母（n/v）后的数字即页码，非数字返回0
	private int getPageNo(String url) {
		// Skips the slash and the n/v letter: "n12.html" gives 12 and "index.html" gives "ndex",
		// so 0. A name without ".html", or with nothing between its letter and ".html", gives 0
		// too.
		if (url.lastIndexOf(".html") <= url.lastIndexOf("/") + 2)
			return 0;
		String param = url.substring(url.lastIndexOf("/") + 2,
				url.lastIndexOf(".html"));
		if (TextUtils.isDigitsOnly(param))
			return Integer.parseInt(param);
		else
			return 0;
	}
}
