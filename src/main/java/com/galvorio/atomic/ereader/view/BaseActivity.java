/*
 * Supplies the shared behaviour of the reader's screens: every screen created is added to a static
 * list so any one of them can finish them all, and each registers a download-status receiver for
 * its own lifetime. A global menu offers an update check, an about screen and quitting. Quitting
 * and the Home key both consult the download scheduler; when it is busy, a dialog lets the user
 * force exit, which closes the scheduler before finishing every screen. Subclasses load lists or
 * single records through LoadDataTask and LoadSingleDataTask, which refresh a disk cache when
 * online, fall back to it offline, parse it as JSON and show the shared loading dialog meanwhile.
 */
package com.galvorio.atomic.ereader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.domain.JsonChecker;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.JSONUtils;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.XPlusUrlHelper;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;
import com.galvorio.atomic.ereader.view.down.InformInfoReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有界面的基类，提供传递的公共Key常量，块级的共通方法。
 * 
 */
public class BaseActivity extends Activity {

	// Intent传递的参数
	public static final String LOG_TAG = "galvorio-LOG";
	/**
	 * Keys for Intent extras passed between screens; sender and receiver must use the same
	 * constant so the strings match.
	 */
	public static final String CATEGORY = "category";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String COVER = "cover";
	public static final String PUBLISHER = "publisher";
	public static final String PUBLISHDATE = "publishDate";
	public static final String LEVEL = "level";
	public static final String PAPERDATA = "paperData";
	public static final String MAGAZINEDATA = "magazineDate";
	public static final String NUMBER = "number";
	public static final String PEROID = "peroid";
	public static final String CHANNELDATA = "channelData";
	public static final String CHANNELID = "channelId";
	public static final String CHANNELNAME = "channelName";
	public static final String MAGAZINE = "magazine";
	public static final String PAPER = "paper";
	public static final String AREANAME = "areaName";
	public static final String AREAID = "areaId";
	
	
	/**
	 * Default preferences, set in onCreate; they hold the accessId sent by the quit and log tasks
	 * and the last server times saved by LoadDataTask.
	 */
	protected SharedPreferences mPrefs;
	/**
	 * One cancelable loading dialog per screen, shown and dismissed by both loader tasks; it is
	 * created in onCreate, so those tasks must start after it.
	 */
	protected ProgressDialog pdLoading;
	// URL帮助类
	protected XPlusUrlHelper mUrlHelper;
	public boolean mIsBound = false;

	public static final String AD_TAG = "ADLog";
	public static final String AD_UPDATEKEY = "adUpdate";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so each screen listens only while it
	 * exists.
	 */
	private BroadcastReceiver downloadInfoReceiver;

	/**
	 * DIALOG_EXIT is shown by the Home key while downloads run, and DIALOG_DOWNLOAD_RUNNING by the
	 * quit menu item; both confirm through okListener.
	 */
	private static final int DIALOG_EXIT = 0;
	private static final int DIALOG_DOWNLOAD_RUNNING = 1;
	/**
	 * Static, so it is shared by every screen: entries are added in onCreate and removed in
	 * onDestroy.
	 */
	private static List<Activity> activities = new ArrayList<Activity>();
	
	/**
	 * Holds the installed versionName, filled by VersionCheckTask just before comparing; it stays
	 * null until a check has run.
	 */
	public String currentVersionCode;

	private static void addActivity(Activity activity) {
		activities.add(activity);
	};

	/**
	 * Finishes every tracked screen, skipping null entries.
	 */
	public static void closeAllActivity() {
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
	}

	// 按键处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True means the key was consumed; only the default branch asks the superclass.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:

			// When no download is running, all screens close at once; otherwise the user chooses
			// between forcing exit and waiting.
			if (isDownloadIdle()) {
				closeAllActivity();
			} else {
				showDialog(DIALOG_EXIT);
			}

			break;
		case KeyEvent.KEYCODE_BACK:
			// Default back handling first, then the reverse slide animation for the screen being
			// left.
			onBackPressed();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
			break;
		
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	/**
	 * True only when the extra "rtype" equals "paper" ignoring case; a missing extra gives false,
	 * because equalsIgnoreCase returns false for null.
	 */
	protected boolean isPaper() {
		Intent intent = this.getIntent();
		String rtype = intent.getExtras().getString("rtype");

		return ("paper".equalsIgnoreCase(rtype));
	}

	/*****************************************************************************************************
	 * Acitivity Lifecycle
	 ******************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracked first, so closeAllActivity reaches this screen even if a later step fails.
		addActivity(this);
		mUrlHelper = XPlusUrlHelper.getInstance();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		pdLoading = new ProgressDialog(this);
		pdLoading.setCancelable(true);
		pdLoading.setTitle(getString(R.string.welcome));
		pdLoading.setMessage(getString(R.string.msg_loading));
		downloadInfoReceiver = new InformInfoReceiver();
		registerReceiver(downloadInfoReceiver, InformInfoReceiver.filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
		if (downloadInfoReceiver != null) {
			unregisterReceiver(downloadInfoReceiver);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.global_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.global_menu_check:
			// The task is built only when a network is available, since its constructor already
			// creates the hint dialog.
			if (NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
				VersionCheckTask task = new VersionCheckTask();
				task.execute();
			} else {
				Toast.makeText(this.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.global_menu_about:
			Intent intent = new Intent(this.getApplicationContext(), AboutActivity.class);
			// SINGLE_TOP reuses an about screen already on top instead of stacking another.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;
		case R.id.global_menu_quit:
			// Quitting always asks for confirmation, whatever the download state.
			showDialog(DIALOG_DOWNLOAD_RUNNING);
			break;

		default:
			break;
		}

		// The superclass result is returned even for items handled here.
		return super.onOptionsItemSelected(item);
	}

	/*****************************************************************************************************
	 * Dialog
	 ******************************************************************************************************/

	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			try {
				// The scheduler is closed before the screens finish; an IOException is only
				// logged, so exit still proceeds.
				ControlScheduler.getInstance().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dialog.dismiss();
			closeAllActivity();
		}
	};

	/**
	 * Each builder calls show() itself and the shown dialog is returned for the Activity to manage
	 * by id.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_EXIT:
			ret = new AlertDialog.Builder(this).setTitle(R.string.lbl_dlg_desktop_title).setMessage(R.string.msg_download_running)
					.setPositiveButton(R.string.lbl_btn_force_exit, okListener)
					.setNegativeButton(R.string.lbl_btn_waiting_for_download, null).show();
			break;
		case DIALOG_DOWNLOAD_RUNNING:
			ret = new AlertDialog.Builder(this).setTitle(R.string.lbl_dlg_desktop_title).setMessage(R.string.msg_close)
					.setPositiveButton(R.string.lbl_btn_ok, okListener).setNegativeButton(R.string.lbl_btn_cancel, null).show();
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}

	/*****************************************************************************************************
	 * AsyncTask
	 ******************************************************************************************************/
	public class DoQuitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Reports the end of the session with the stored accessId; the request is sent only
			// with a network, and the response is ignored.
			HttpClient httpClient = new DefaultHttpClient();
			StringBuilder builder = null;

			try {
				if (NetworkUtils.isNetworkAvailable(BaseActivity.this)) {
					String accessId = mPrefs.getString("accessId", "");
					builder = new StringBuilder("");
					builder.append("http://wireless.reader-service.example:8080/ReaderWireless/quit?").append("accessid=").append(accessId);

					HttpGet getMethod = new HttpGet(builder.toString());
					httpClient.execute(getMethod);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs whether or not the request failed with an IOException, releasing the client's
			// connections.
			httpClient.getConnectionManager().shutdown();

			return null;
		}
	}

	public class DoLogTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			HttpClient httpClient = new DefaultHttpClient();
			StringBuilder builder = null;

			try {
				if (NetworkUtils.isNetworkAvailable(BaseActivity.this)) {
					String accessId = mPrefs.getString("accessId", "");
					builder = new StringBuilder("");
					// params[0] is appended after "&" as it is, so callers pass ready-made query
					// text such as name=value pairs.
					builder.append("http://wireless.reader-service.example:8080/ReaderWireless/log?").append("accessid=").append(accessId).append("&")
							.append(params[0]);
					HttpGet getMethod = new HttpGet(builder.toString());
					httpClient.execute(getMethod);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();
			return null;
		}

	}

	public boolean isDownloadIdle() {
		return ControlScheduler.getInstance().isIdle();
	}

	/**
	 * url[0] is the list address, also used as the cache key; url[1] goes to the update checker;
	 * mLocalTime is the name of the preference that stores the last server time.
	 */
	abstract class LoadDataTask extends AsyncTask<String, HashMap<String, Object>, Void> {
		SimpleAdapter mAdapter;
		List<HashMap<String, Object>> mCache;
		Context mContext;
		List<HashMap<String, Object>> mDataSource;
		String mLocalTime;

		JsonChecker.CheckerResult mCheckerResult;

		public LoadDataTask(SimpleAdapter adapter, Context context, List<HashMap<String, Object>> dataSource, String localTime) {
			this.mAdapter = adapter;
			this.mContext = context;
			this.mDataSource = dataSource;
			this.mLocalTime = localTime;
			this.mCache = new ArrayList<HashMap<String, Object>>(10);
		}

		@Override
		protected void onPreExecute() {
			this.mCache.clear();
			pdLoading.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(String... url) {

			JsonChecker checker = JsonChecker.getInstance();
			// Check
			if (NetworkUtils.isNetworkAvailable(mContext)) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// The stored time is read on the background thread and compared by the checker
				// with the server's.
				String localTime = prefs.getString(mLocalTime, "");

				mCheckerResult = checker.hasUpdate(url[1], localTime);
				// Update
				if (mCheckerResult.hasUpdate) {
					// The cache is rewritten only when the checker reports newer data; otherwise
					// the old file is reused.
					CacheManager.writeToDiskCache(url[0]);
				}

			} else {
				// Offline with no cache, the task stops here; onPostExecute still runs, adds
				// nothing and dismisses the dialog.
				if (!CacheManager.hasDiskCache(url[0], "")) {
					return null;
				}
			}

			// Online or offline, the list is always read back from the disk cache.
			String jsonRoot = CacheManager.getInstance(mContext).loadFile(url[0]);

			try {
				if (!TextUtils.isEmpty(jsonRoot)) {
					// The cached text lacks outer braces, so it is wrapped before parsing; the
					// subclass then picks the array out of the object.
					JSONObject object = new JSONObject("{" + jsonRoot + "}");
					JSONArray array = loadJsonArray(object);

					for (int i = 0; i < array.length(); i++) {
						// Each element is converted by the subclass and published; an array of 3
						// gives 3 onProgressUpdate calls and 3 buffered rows.
						publishProgress(loadJson(array.optJSONObject(i)));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// The server's time is then not stored, so the next start fetches the list again.
				mCheckerResult = null;
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(HashMap<String, Object>... values) {
			// Runs on the UI thread and fills only the buffer, so the adapter sees all rows
			// together in onPostExecute.
			this.mCache.add(values[0]);
		}

		protected abstract HashMap<String, Object> loadJson(JSONObject object);

		protected abstract JSONArray loadJsonArray(JSONObject object);

		/**
		 * Hook for subclasses to adjust rows after they are appended and before the adapter is
		 * notified.
		 */
		protected void fixData() {
		};

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Appends rather than replaces, so a caller reloading a list must clear mDataSource
			// first.
			this.mDataSource.addAll(this.mCache);
			this.fixData();
			this.mAdapter.notifyDataSetChanged();
			
			// The server time is saved only when the checker reported an update and parsing
			// succeeded; offline runs leave the stored time unchanged.
			if (null != mCheckerResult && mCheckerResult.hasUpdate) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(mLocalTime, mCheckerResult.server);
				editor.commit();
			}

			pdLoading.dismiss();
		}
	}

	abstract class LoadSingleDataTask extends AsyncTask<String, Void, HashMap<String, Object>> {
		Context mContext;

		public LoadSingleDataTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdLoading.show();
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... url) {
			HashMap<String, Object> result = null;

			if (NetworkUtils.isNetworkAvailable(mContext)) {
				// Unlike LoadDataTask, there is no update check: online, the cache is always
				// refreshed.
				CacheManager.writeToDiskCache(url[0]);
			} else {
				if (!CacheManager.hasDiskCache(url[0], "")) {
					// Returning null here passes null to bindValue.
					return result;
				}
			}
			String jsonRoot = CacheManager.getInstance(mContext).loadFile(url[0]);

			try {
				// On a parse failure result stays null, so bindValue must accept null, as in the
				// offline case.
				JSONObject object = new JSONObject("{" + jsonRoot + "}");
				result = loadJson(object);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		protected abstract HashMap<String, Object> loadJson(JSONObject data);

		protected abstract void bindValue(HashMap<String, Object> data);

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			super.onPostExecute(result);
			// Values are bound before the loading dialog closes.
			this.bindValue(result);
			pdLoading.dismiss();
		}

	}
	
	private final class VersionCheckTask extends AsyncTask<Void, Void, Void> {
		private VersionData.Version version;
		private Dialog hintDialog;
		
		public VersionCheckTask() {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			// The task is created on the UI thread from the menu handler, so the hint dialog is
			// built there.
			View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.global_version_check_hint_dialog, null, false);
			builder.setView(v);
			builder.setTitle("提示");
			this.hintDialog = builder.create();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			hintDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			hintDialog.dismiss();
			
			if (null == version) {
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				try {
					PackageManager packageManager = BaseActivity.this.getPackageManager();
					PackageInfo packInfo = packageManager.getPackageInfo(BaseActivity.this.getPackageName(), 0);
					// The installed versionName, not the numeric versionCode, is what gets
					// compared.
					currentVersionCode = packInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String serverVersionCode = version.getVersion();
				// Equal or newer installed version gives a toast; only an older one opens the
				// upgrade dialog.
				if (compareVersion(currentVersionCode, serverVersionCode) >= 0) {
					Toast.makeText(getApplicationContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
				} else {
					createVersionCheckDialog().show();
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// Any failure in fetching or parsing, runtime ones included, leaves version null,
				// which onPostExecute reports as a network error.
				String jsonResult = CacheManager.getInstance(getApplicationContext()).loadFileNoCache(VersionData.URL);
				VersionData versionData = JSONUtils.parseToVersionData(jsonResult);
				version = versionData.getVersion();
			} catch (Exception e) {
				e.printStackTrace();
				version = null;
			}
			
			return null;
		}
		
		/**
		 * Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9: of two parts,
		 * the one with more digits is larger, and a missing part counts as 0.
		 */
		private int compareVersion(String current, String server) {
			// Example: "1.2" against "1.10" matches on "1", then "2" has fewer digits than "10",
			// so it returns -1 and an upgrade is offered; "1.2" against "1.2.0" pads the missing
			// part with "0" and returns 0.
			String[] a = current.split("\\.");
			String[] b = server.split("\\.");
			for (int i = 0; i < a.length || i < b.length; i++) {
				String x = i < a.length ? a[i] : "0";
				String y = i < b.length ? b[i] : "0";
				if (x.length() != y.length()) {
					return x.length() - y.length();
				} else if (!x.equals(y)) {
					// For parts of equal length made of digits, string order equals numeric order.
					return x.compareTo(y);
				}
			}
			return 0;
		}

		private Dialog createVersionCheckDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setTitle("版本提示");
			StringBuilder sb = new StringBuilder();
			// The message shows both version strings before the question.
			sb.append("当前版本号：").append(currentVersionCode).append("\n").append("最新版本号：").append(version.getVersion()).append("\n");
			builder.setMessage(sb.append("您现在要升级到最新版本吗?").toString());
			
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Confirming hands the server's download URL to a browser.
					browser(version.getDownloadUrl());
				}
			});
			
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			
			return dialog;
		}
		
		public void browser(String url) {
			// Starts whatever app handles VIEW for the parsed URL.
			Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
			startActivity(viewIntent);
		}
	}

}
