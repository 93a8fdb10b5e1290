/*
 * Home screen of the reader: it shows an ad carousel and a pager of magazine and paper grids. When
 * the network is up, background tasks fetch this content; otherwise it draws the JSON cached by an
 * earlier run in the "userApp" preferences. Each task first downloads a small update-time document
 * and compares its root.updateTime with the stored id. Only on a mismatch or an empty cache does
 * it download the full list, which is then saved back with the new id. The carousel auto-advances
 * every 3 seconds through myHandler and also follows swipes, and adCurrentItem modulo the ad count
 * picks the highlighted dot. Returning from another screen (isVisit, set in onStop) re-runs the
 * checks in onResume.
 */
package com.galvorio.atomic.ereader.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.domain.Ad;
import com.galvorio.atomic.ereader.domain.AdXmlPullParse;
import com.galvorio.atomic.ereader.domain.Link;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.JSONHelper;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.Utils;
import com.galvorio.atomic.ereader.view.asyncimage.AsyncImageAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseLayoutActivity {
	/**
	 * Dialog ids for onCreateDialog; the back key only ever requests DIALOG_DOWNLOAD_RUNNING.
	 */
	private static final int DIALOG_EXIT = 0;
	private static final int DIALOG_DOWNLOAD_RUNNING = 1;

	private ViewFlipper mainCircleFlow;
	private ImageView main_paper, main_mag;
	private ImageView[] circleFlows;
	private ViewFlipper adVF;
	private ViewPager mainVF;
	/**
	 * Set in onStop and read in onResume and GetDataJsonTask.onPostExecute: once true, a refresh
	 * whose data is unchanged leaves the existing grid views in place.
	 */
	private boolean isVisit = false;
	/**
	 * Swipe threshold compared with the move value AdImageView reports: at least 72 goes back, at
	 * most -72 goes forward, anything in between is ignored.
	 */
	private int minDistance = 72;
	private LinearLayout adCircleFlow;
	private ArrayList<HashMap<String, Object>> magazineSource;
	private ArrayList<HashMap<String, Object>> paperSource;
	/**
	 * Number of ads shown; adCurrentItem is a running counter whose value modulo adSize is the
	 * focused dot.
	 */
	private int adSize;
	private int adCurrentItem = 0;
	/**
	 * Shared layout params that make each ad image fill the flipper.
	 */
	private ViewGroup.LayoutParams ffParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private ArrayList<Ad> Ads;
	/**
	 * Message 0 drives the carousel: adNext(0) shows the next ad and posts another message 0 three
	 * seconds later, so the single send in showAdView keeps it cycling until onDestroy removes
	 * pending messages.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adNext(0);
				break;
			default:
				break;
			}
		}
	};
	private SimpleAdapter magazineAdaper;
	private SimpleAdapter paperAdaper;
	private SharedPreferences sharedPreferences;
	/**
	 * Only used from GetDataJsonTask.onPostExecute on the UI thread; initAdData uses its own local
	 * editor.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * The four pager pages built in showDataView.
	 */
	private List<View> list;

	@Override
	public void onSetContentView() {
		setContentView(R.layout.home);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These preferences hold the ad_array/ad_update_id and data_json/data_update_id pairs
		// shared by both tasks and the offline path.
		sharedPreferences = getSharedPreferences("userApp", Context.MODE_PRIVATE);
		isVisit = false;
		initView();
		// Online, both tasks choose between cache and download by update time. Offline, whatever
		// an earlier run cached is drawn as is; either cache may be absent, and that part then
		// stays empty.
		if (NetworkUtils.isNetworkAvailable(this.getApplication())) {

			new GetAdJsonTask().execute("http://data.reader.example/json/ad_update.json",
					"http://data.reader.example/json/ad.json");
			new GetDataJsonTask().execute("http://data.reader.example/json/home_update.json",
					"http://data.reader.example/json/home.json");
			// 执行记录行为的日志
			new DoLogTask()
					.execute("p1=" + 1);
		} else {
			String adJson = sharedPreferences.getString("ad_array", null);
			if (!Utils.isEmpty(adJson)) {
				showAdView(JSONHelper.str2json(adJson));
			}
			String dataJson = sharedPreferences.getString("data_json", null);
			if (!Utils.isEmpty(dataJson)) {
				showDataView(JSONHelper.stringToJson(dataJson));
			}
			Toast.makeText(this.getApplication(), R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		this.adCircleFlow = (LinearLayout) this
				.findViewById(R.id.ad_circle_flow_indicator_ll);
		this.adVF = ((ViewFlipper) findViewById(R.id.ad_view_flipper));
		this.mainVF = (ViewPager) findViewById(R.id.vfMain);
		this.mainCircleFlow = ((ViewFlipper) findViewById(R.id.vf_switch));
		this.main_paper = (ImageView) findViewById(R.id.main_paper);
		this.main_mag = (ImageView) findViewById(R.id.main_mag);
		// Both header images open ListActivity, differing only in the "rtype" extra.
		this.main_paper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent paper = new Intent(MainActivity.this, ListActivity.class);
				paper.putExtra("rtype", "paper");
				startActivity(paper);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		});
		this.main_mag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mag = new Intent(MainActivity.this, ListActivity.class);
				mag.putExtra("rtype", "magazine");
				startActivity(mag);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		});
		setHomeFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setHomeFocus();
		// 如果从其它页面返回到首页，执行更新操作
		if (isVisit) {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				// With ads cached, only re-read each ad XML URL, off the UI thread. The ad list
				// itself is fetched again only when nothing is cached.
				String adArray = sharedPreferences.getString("ad_array", null);
				if (!Utils.isEmpty(adArray)) {
					final JSONObject ads = JSONHelper.str2json(adArray);
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							visitAd(ads);
						}
					});
				} else {
					new GetAdJsonTask().execute("http://data.reader.example/json/ad_update.json",
							"http://data.reader.example/json/ad.json");
				}
				// Home data is always rechecked on return; because isVisit is now true,
				// GetDataJsonTask redraws the grid only when its update time changed or the cache
				// was empty.
				new GetDataJsonTask().execute("http://data.reader.example/json/home_update.json",
						"http://data.reader.example/json/home.json");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the ad flipper's chain of 3-second advances.
		myHandler.removeMessages(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks that the user left the screen, so the next onResume refreshes.
		this.isVisit = true;
	}

	/**
	 * Opens each cached ad's adXmlUrl and reads the stream to the end; the content is neither
	 * parsed nor stored. A bad URL, read error or missing key for one entry is printed and the
	 * loop goes on to the next. Both callers run it off the UI thread.
	 */
	private void visitAd(JSONObject adJson) {
		JSONArray adArray = adJson.optJSONArray("root");
		int adNum = adArray.length();
		for (int i = 0; i < adNum; i++) {
			try {
				String adXml = adArray.getJSONObject(i).getString("adXmlUrl");
				URL adUrl = new URL(adXml);
				IOUtils.readInStream(adUrl.openStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from GetAdJsonTask's background thread with the androidAdData array. For each entry
	 * it downloads the XML named by "ad", parses it into a Link and keeps an Ad. It also appends
	 * an object with adXmlUrl, adImgUrl and adClickUrl to a hand-built string, which is saved and
	 * shown.
	 */
	public void initAdData(String adUpdateTime, JSONArray adJson) {
		try {
			int adNum = adJson.length();
			this.Ads = new ArrayList<Ad>();
			// Objects are joined with commas except after the last index; for two ads the result
			// reads "root":[{...},{...}].
			String adString = "\"root\":[";
			for (int i = 0; i < adNum; i++) {
				String adXml = adJson.getJSONObject(i).optString("ad");
				// An entry is fetched only while the network is available; otherwise that index
				// adds nothing to Ads or to the string.
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					URL adUrl = new URL(adXml);
					String rootStr = IOUtils.readInStream(adUrl.openStream());
					Link link = AdXmlPullParse.parse(rootStr);
					Ad adItem = new Ad(adXml, link);
					Ads.add(adItem);
					if (i < adNum - 1) {
						adString += "{"
								+ "\""
								+ "adXmlUrl"
								+ "\""
								+ ":"
								+ "\""
								+ adXml
								+ "\""
								+ ","
								+ "\""
								+ "adImgUrl"
								+ "\""
								+ ":"
								+ "\""
								+ link.getImgurl()
								+ "\""
								+ ","
								+ "\""
								+ "adClickUrl"
								+ "\""
								+ ":"
								+ "\""
								+ link.getUrl()
								+ "\""
								+ "}"
								+ ",";
					} else {
						adString += "{"
								+ "\""
								+ "adXmlUrl"
								+ "\""
								+ ":"
								+ "\""
								+ adXml
								+ "\""
								+ ","
								+ "\""
								+ "adImgUrl"
								+ "\""
								+ ":"
								+ "\""
								+ link.getImgurl()
								+ "\""
								+ ","
								+ "\""
								+ "adClickUrl"
								+ "\""
								+ ":"
								+ "\""
								+ link.getUrl() + "\"" + "}";
					}
				}
			}
			adString += "]";
			// A local editor: this runs off the UI thread, which uses the field.
			SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
			// The update time is saved with the list, so the next matching check in GetAdJsonTask
			// reuses ad_array.
			editor.putString("ad_update_id", adUpdateTime);
			editor.putString("ad_array", adString);
			editor.commit();// 提交修改
			// GetAdJsonTask calls this in its background, so the ads are shown on the UI thread.
			final String shown = adString;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAdView(JSONHelper.str2json(shown));
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one indicator dot and one AdImageView per entry of the "root" array, adding them to
	 * the existing containers, then starts the auto-advance.
	 */
	public void showAdView(JSONObject adJson) {
		JSONArray adArray = adJson.optJSONArray("root");
		this.adSize = adArray.length();
		// Starting at a multiple of adSize keeps the counter non-negative through many back swipes
		// while counter % adSize is still 0. With 3 ads it starts at 300, so one adBack gives 299
		// % 3 = 2: the last dot, matching the flipper wrapping to its last child.
		this.adCurrentItem = 100 * adSize;
		this.circleFlows = new ImageView[adSize];
		for (int i = 0; i < adSize; i++) {
			ImageView tv = new ImageView(getApplication());
			// Each dot is 30 by 20 pixels; only the first starts focused.
			tv.setLayoutParams(new ViewGroup.LayoutParams(30, 20));
			this.circleFlows[i] = tv;
			if (i == 0) {
				this.circleFlows[i]
						.setImageResource(R.drawable.page_indicator_focused);
			} else {
				this.circleFlows[i]
						.setImageResource(R.drawable.page_indicator);
			}
			this.adCircleFlow.addView(this.circleFlows[i]);
		}
		for (int i = 0; i < adSize; i++) {
			try {
				String imgUrl = adArray.getJSONObject(i).optString("adImgUrl");
				String clickUrl = adArray.getJSONObject(i).optString(
						"adClickUrl");
				AdImageView adIv = new AdImageView(getApplication(), imgUrl,
						clickUrl);
				adIv.setOnMoveChangeListener(new AdImageView.OnMoveChangeListener() {

					@Override
					public void onStartTrackingTouch(
							AdImageView adImageView) {

					}

					@Override
					public void onStopTrackingTouch(
							AdImageView adImageView, int move) {
						// Positive moves past the threshold show the previous ad and negative ones
						// the next. adNext(1) posts no message, so the running 3-second chain is
						// not doubled.
						if (move >= minDistance) {
							adBack();

						} else if (move <= -minDistance) {
							adNext(1);
						}

					}

				});
				adVF.addView(adIv, this.ffParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// One delayed message 0 starts the cycle that myHandler keeps going.
		this.myHandler.sendEmptyMessageDelayed(0, 3000L);
	}

	/**
	 * Slides the previous ad in from the left and steps the counter down so the dots follow.
	 */
	protected void adBack() {
		adVF.setInAnimation(AnimationUtils.loadAnimation(this.getApplication(),
				R.anim.push_left_in));
		adVF.setOutAnimation(AnimationUtils.loadAnimation(
				this.getApplication(), R.anim.push_right_out));
		adVF.showPrevious();
		this.adCurrentItem -= 1;
		changeCircleFlow();
	}

	/**
	 * State 0 means the call came from the handler, so the next 3-second step is scheduled; any
	 * other state is a manual swipe and schedules nothing.
	 */
	protected void adNext(int state) {
		adVF.setInAnimation(AnimationUtils.loadAnimation(this.getApplication(),
				R.anim.push_right_in));
		adVF.setOutAnimation(AnimationUtils.loadAnimation(this.getApplication(),
				R.anim.push_left_out));
		adVF.showNext();
		this.adCurrentItem += 1;
		changeCircleFlow();
		if (state == 0)
			this.myHandler.sendEmptyMessageDelayed(0, 3000L);
	}

	/**
	 * Focuses the dot at adCurrentItem % adSize and clears the rest. With no ads the loop body
	 * never runs, so the modulo is never evaluated.
	 */
	private void changeCircleFlow() {
		for (int i = 0; i < adSize; i++) {
			if (i == (adCurrentItem % adSize)) {
				this.circleFlows[i]
						.setImageResource(R.drawable.page_indicator_focused);
			} else {
				this.circleFlows[i]
						.setImageResource(R.drawable.page_indicator);
			}
		}
	}

	/**
	 * Turns root.magazineData and root.paperData into lists of maps with id, name, cover, level
	 * and publishDate, and binds them to grid cells through AsyncImageAdapter. It then installs
	 * four pager pages in the order magazine, paper, magazine, paper; both copies share the same
	 * two adapters and listeners.
	 */
	public void showDataView(JSONObject result) {
		JSONObject dataJson = null;
		try {
			dataJson = result.getJSONObject("root");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONArray magazineArray = dataJson.optJSONArray("magazineData");
		JSONArray paperArray = dataJson.optJSONArray("paperData");
		final int magazineSize = magazineArray.length();
		final int paperSize = paperArray.length();
		this.magazineSource = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < magazineSize; i++) {
			try {
				// An entry that is not an object is printed and skipped, so the list can be
				// shorter than the array.
				JSONObject mItem = magazineArray.getJSONObject(i);
				HashMap<String,Object> magazineItem = new HashMap<String, Object>(5);
				magazineItem.put("id", mItem.optString("id"));
				magazineItem.put("name", mItem.optString("name"));
				magazineItem.put("cover", mItem.optString("cover"));
				magazineItem.put("level", mItem.optString("level"));
				magazineItem.put("publishDate",
						mItem.optString("publishDate"));
				this.magazineSource.add(magazineItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		this.paperSource = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < paperSize; i++) {

			try {
				JSONObject pItem = paperArray.getJSONObject(i);
				HashMap<String,Object> paperItem = new HashMap<String, Object>(5);
				paperItem.put("id", pItem.optString("id"));
				paperItem.put("name", pItem.optString("name"));
				paperItem.put("cover", pItem.optString("cover"));
				paperItem.put("level", pItem.optString("level"));
				paperItem.put("publishDate", pItem.optString("publishDate"));
				this.paperSource.add(paperItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The key and view arrays pair up in order: cover to iv_cover, name to tv_name,
		// publishDate to tv_publish_date, id to tv_id.
		magazineAdaper = new AsyncImageAdapter(this, this.magazineSource,
				R.layout.block_index_grid_cell_mag, new String[] { "cover", "name",
						"publishDate", "id" },
				new int[] { R.id.iv_cover, R.id.tv_name, R.id.tv_publish_date,
						R.id.tv_id });
		paperAdaper = new AsyncImageAdapter(this, this.paperSource,
				R.layout.block_index_grid_cell_mag, new String[] { "cover", "name",
						"publishDate", "id" },
				new int[] { R.id.iv_cover, R.id.tv_name, R.id.tv_publish_date,
						R.id.tv_id });
		AdapterView.OnItemClickListener magItemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View target,
					int position, long arg3) {
				// The item id is read back from the tv_id text bound from the "id" key and passed
				// to CoverActivity as "rid"; without a network only a toast is shown.
				TextView tvId = (TextView) target.findViewById(R.id.tv_id);
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					Intent i = new Intent(MainActivity.this, CoverActivity.class);
					i.putExtra("rid", tvId.getText().toString());
					i.putExtra("rtype", "magazine");
					startActivity(i);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		AdapterView.OnItemClickListener paperItemListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View target,
					int position, long arg3) {
				TextView tvId = (TextView) target.findViewById(R.id.tv_id);
				if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
					Intent i = new Intent(MainActivity.this, CoverActivity.class);
					i.putExtra("rid", tvId.getText().toString());
					i.putExtra("rtype", "paper");
					startActivity(i);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		LinearLayout magazineView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.grid_view_main, null);
		GridView magazineGvmain = (GridView) magazineView
				.findViewById(R.id.gv_main);
		LinearLayout paperView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.grid_view_main, null);
		GridView paperGvmain = (GridView) paperView.findViewById(R.id.gv_main);

		LinearLayout magazineView1 = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.grid_view_main, null);
		GridView magazineGvmain1 = (GridView) magazineView1
				.findViewById(R.id.gv_main);
		LinearLayout paperView1 = (LinearLayout) getLayoutInflater().inflate(
				R.layout.grid_view_main, null);
		GridView paperGvmain1 = (GridView) paperView1
				.findViewById(R.id.gv_main);
		magazineGvmain.setAdapter(magazineAdaper);
		paperGvmain.setAdapter(paperAdaper);
		magazineGvmain.setOnItemClickListener(magItemListener);
		paperGvmain.setOnItemClickListener(paperItemListener);
		magazineGvmain1.setAdapter(magazineAdaper);
		paperGvmain1.setAdapter(paperAdaper);
		magazineGvmain1.setOnItemClickListener(magItemListener);
		paperGvmain1.setOnItemClickListener(paperItemListener);
		// Four views for two kinds of content; with the pager's endless count, any index maps to
		// one of them by index % 4.
		this.list = new ArrayList<View>();
		list.add(magazineView);
		list.add(paperView);
		list.add(magazineView1);
		list.add(paperView1);
		mainVF.setAdapter(new MyAdapter(list));
		mainVF.setCurrentItem(0);
		mainVF.setOnPageChangeListener(new MyListener());
	}

	/**
	 * Pager that reports Integer.MAX_VALUE pages and reuses the four views by position modulo list
	 * size, so swiping never reaches an end. destroyItem does nothing, so pages stay attached, and
	 * saveState and restoreState keep no state.
	 */
	class MyAdapter extends PagerAdapter {

		private List<View> list;

		public MyAdapter(List<View> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int indexPos) {
			// Example: index 6 gives 6 % 4 = 2, the second magazine view. The view is removed
			// first because the same object serves many indexes and a view can have only one
			// parent; it is then re-added at child index 0.
			int position = indexPos % list.size();
			((ViewPager) container).removeView(list.get(position));
			((ViewPager) container).addView(list.get(position), 0);
			return list.get(position);
		}
	}

	class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting page 0 advances the vf_switch flipper; every other page moves it back.
			if (position == 0) {
				mainCircleFlow.showNext();
			} else {
				mainCircleFlow.showPrevious();
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed after the close dialog is shown; other keys fall through to the
		// default handling.
		boolean isDone = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// This dialog id builds the msg_close prompt, with okListener on its OK button.
			showDialog(DIALOG_DOWNLOAD_RUNNING);
			break;
		default:
			isDone = super.onKeyDown(keyCode, event);
			break;
		}

		return isDone;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Each builder calls show() itself and returns the dialog; both put okListener on the
		// positive button and pass no listener to the negative one.
		case DIALOG_EXIT:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.lbl_dlg_desktop_title)
					.setMessage(R.string.msg_download_running)
					.setPositiveButton(R.string.lbl_btn_force_exit, okListener)
					.setNegativeButton(R.string.lbl_btn_waiting_for_download, null)
					.show();
			break;

		case DIALOG_DOWNLOAD_RUNNING:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.lbl_dlg_desktop_title)
					.setMessage(R.string.msg_close)
					.setPositiveButton(R.string.lbl_btn_ok, okListener)
					.setNegativeButton(R.string.lbl_btn_cancel, null)
					.show(); 
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs the ad check: params[0] is the update-time URL and params[1] the full ad list URL.
	 * Network and parsing work, including initAdData and visitAd, happens in the background; views
	 * change only in onPostExecute or through initAdData's post to the UI thread.
	 */
	protected class GetAdJsonTask extends AsyncTask<String, String, JSONObject> {
		private String adUpdateTime;
		private boolean isAdUpdate = false;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				URL updateTimeUrl = new URL(params[0]);
				String rootStr = IOUtils.readInStream(updateTimeUrl
						.openStream());
				adUpdateTime = JSONHelper.str2json(rootStr).optJSONObject(
						"root").optString("updateTime");
				String oldUpdateTime = sharedPreferences.getString(
						"ad_update_id", null);
				// On the first run no id is stored, so getString returns null, equals is false and
				// the full list is downloaded.
				if (adUpdateTime.equals(oldUpdateTime)) {
					String adJson = sharedPreferences.getString("ad_array",
							null);
					if (!Utils.isEmpty(adJson)) {
						json = JSONHelper.str2json(adJson);
					} else {
						this.isAdUpdate = true;
						URL adJsonUrl = new URL(params[1]);
						String resultJson = IOUtils.readInStream(adJsonUrl
								.openStream());
						json = JSONHelper.str2json(resultJson);
					}
				} else {
					isAdUpdate = true;
					// A changed update time clears the files cached under "AD" before the new list
					// is fetched.
					CacheManager.removeCachedFiles("AD");
					URL adJsonUrl = new URL(params[1]);
					String resultJson = IOUtils.readInStream(adJsonUrl
							.openStream());
					json = JSONHelper.str2json(resultJson);
				}
				// Each ad XML is read here, off the UI thread. initAdData saves the new update time
				// and list, then shows them.
				if (this.isAdUpdate) {
					JSONArray adJsonArray = json.getJSONObject("root")
							.optJSONArray("androidAdData");
					initAdData(adUpdateTime, adJsonArray);
				} else {
					visitAd(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				// After an update, initAdData has already posted showAdView, so only the unchanged
				// case draws from ad_array here.
				if (!this.isAdUpdate) {
					String adArray = sharedPreferences.getString(
							"ad_array", null);
					showAdView(JSONHelper.str2json(adArray));
				}
			} else { // 处理加载数据失败
				Toast.makeText(getApplicationContext(),
						R.string.data_load_fail,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same update-time check for the home grid, keyed by data_update_id and data_json; all saving
	 * and drawing happens in onPostExecute on the UI thread.
	 */
	protected class GetDataJsonTask extends
			AsyncTask<String, String, JSONObject> {
		private String dataUpdateTime;
		private boolean isDataUpdate = false;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				URL updateTimeUrl = new URL(params[0]);
				String rootStr = IOUtils.readInStream(updateTimeUrl
						.openStream());
				dataUpdateTime = JSONHelper.str2json(rootStr).optJSONObject(
						"root").optString("updateTime");
				String oldUpdateTime = sharedPreferences.getString(
						"data_update_id", null);
				if (dataUpdateTime.equals(oldUpdateTime)) {
					String dataJson = sharedPreferences
							.getString("data_json", null);
					// If the times match but the cache is empty, the list is fetched and saved
					// as an update.
					if (!Utils.isEmpty(dataJson)) {
						json = JSONHelper.stringToJson(dataJson);
					} else {
						this.isDataUpdate = true;
						URL dataJsonUrl = new URL(params[1]);
						String resultJson = IOUtils.readInStream(dataJsonUrl
								.openStream());
						json = JSONHelper.str2json(resultJson);
					}
				} else {
					this.isDataUpdate = true;
					URL dataJsonUrl = new URL(params[1]);
					String resultJson = IOUtils.readInStream(dataJsonUrl
							.openStream());
					json = JSONHelper.str2json(resultJson);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				// String.valueOf stores the JSON text of result, which the offline path and later
				// checks parse back with stringToJson.
				if (this.isDataUpdate) {
					editor = sharedPreferences.edit();
					editor.putString("data_update_id", this.dataUpdateTime);
					editor.putString("data_json", String.valueOf(result));
					editor.commit();
					showDataView(result);
				} else {
					// With unchanged data the grid is drawn only on the first load; after a return
					// from another screen the views built earlier stay.
					if (!isVisit) {
						showDataView(result);
					}
				}
			} else {// 处理加载数据失败
				Toast.makeText(getApplicationContext(),
						R.string.data_load_fail,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
