/*
 * Shows the cover page of one magazine or newspaper and lets the user read it, browse past issues,
 * or queue its download. On each start it rereads rid and rtype from the launching intent, loads
 * the cover JSON through the disk cache, and binds the fields into the views. The parsed map in
 * data, and the fields taken from it (mRid, mUrl, mCover, mPublishDate, mId), are then shared by
 * the three click handlers, which return early while data is null or empty. Reading opens
 * NavigationActivity from a local copy when one exists, otherwise from the remote first-page URL.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.XPlusUrlHelper;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;
import com.galvorio.atomic.ereader.view.down.Task;
import com.galvorio.atomic.ereader.view.down.TaskController;
import com.galvorio.atomic.ereader.view.down.TaskDriver;
import com.galvorio.atomic.ereader.view.down.TaskQueryView;
import com.galvorio.atomic.ereader.view.download.DownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverActivity extends BaseLayoutActivity {

	Button mBtnPast; // 浏览往期

	Button mBtnDownload; // 下载

	StubImageView mIvBigCover; // 大图封面

	TextView mTvAddedDate; // 最新一期发布日期

	TextView mTvName; // 名称

	TextView mTvCategory; // 类别

	TextView mTvPeroid; // 发行周期

	TextView mTvPublisher; // 出版社

	Button mBtnReadNow; // 立即阅读

	private int mMaxPage = 0;

	/**
	 * Download archive URL, taken from the androidZip value of the cover data.
	 */
	private String mUrl;

	private String mCover;

	private String mId;

	/**
	 * Set from the intent on every start, then replaced by the history value of the cover data, so
	 * the handlers see the magazineId or paperId rather than the id that launched the screen.
	 */
	private String mRid;

	private String mRtype;

	/**
	 * Publish date of the latest issue; it is appended to mRid to form the download task id, and
	 * getPDate cuts it into the compact date used for local paths.
	 */
	private String mPublishDate;

	/**
	 * Parsed cover data; null or empty means nothing was loaded, and every click handler returns
	 * early in that case.
	 */
	private HashMap<String, Object> data = null;

	@Override
	public void onSetContentView() {
		setContentView(R.layout.paper_cover);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Views and the intent's rid and rtype must be read first, because the cover URL below is
		// built from mRid.
		bindValue();

		// Placeholder shown until the remote cover image is loaded.
		mIvBigCover.setImageResource(R.drawable.img_default_big_mag_cover);

		// Any rtype other than paper, including null, uses the magazine cover URL.
		if (TextUtils.equals(mRtype, "paper")) {

			// 报纸
			bindValue(XPlusUrlHelper.getInstance().paperCover(mRid));

		} else {

			// 杂志
			bindValue(XPlusUrlHelper.getInstance().magzineCover(mRid));
		}

		// The view is logged only while online, and mRid here already holds the history value set
		// during binding; magazine and every other type send different p1 codes.
		if (NetworkUtils.isNetworkAvailable(this)) {

			// 杂志报纸数据采集
			if (TextUtils.equals(mRtype, "magazine")) {

				this.new DoLogTask()
						.execute("p1=51"
								+ "&p3=" + mRid + "&p4=" + mId);
			} else {

				this.new DoLogTask()
						.execute("p1=52"
								+ "&p3=" + mRid + "&p4=" + mId);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 取得publish_date
	private String getPDate() {
		// Keeps characters 0-3, 5-6 and 8-9 of mPublishDate and drops the separators, so a value
		// shaped like abcd-ef-gh gives abcdefgh; a null date gives the empty string.
		StringBuilder date = new StringBuilder();

		if (mPublishDate != null) {
			date.append(mPublishDate.substring(0, 4))
					.append(mPublishDate.substring(5, 7))
					.append(mPublishDate.substring(8, 10));
		}

		return date.toString();
	}

	// 已有本地副本时隐藏下载按钮
	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onStart, so mRid and the date come from the freshly loaded cover data; with a
		// local copy the download button is hidden and disabled, and nothing here shows it again.
		boolean isReadable = IOUtils.hasLocalCopy(mRtype, mRid,
				getPDate());
		if (isReadable) {

			mBtnDownload.setClickable(false);
			mBtnDownload.setVisibility(View.INVISIBLE);
		}
	}

	private void bindValue() {
		mTvName = (TextView) findViewById(R.id.tv_name);

		mTvCategory = (TextView) findViewById(R.id.tv_category);

		mTvPeroid = (TextView) findViewById(R.id.tv_period);

		mTvPublisher = (TextView) findViewById(R.id.tv_publisher);

		mTvAddedDate = (TextView) findViewById(R.id.tv_added_date);

		mIvBigCover = (StubImageView) findViewById(R.id.iv_big_cover);

		mBtnReadNow = (Button) findViewById(R.id.btn_readnow);

		mBtnPast = (Button) findViewById(R.id.btn_past);

		mBtnDownload = (Button) findViewById(R.id.btn_download);

		// The intent must carry extras; both values are reread on every onStart, undoing the
		// history substitution from the previous bind.
		mRid = this.getIntent().getExtras().getString("rid");

		mRtype = this.getIntent().getExtras().getString("rtype");

		btnLocal = (ImageView) findViewById(R.id.btn_local);

		btnDownload = (ImageView) findViewById(R.id.btn_download_manager);

	}

	private HashMap<String, Object> loadData(String url) {
		// 数据读取
		HashMap<String, Object> result = null;
		// Online, writeToDiskCache is called for the URL before reading; offline, an existing
		// cached copy is read, and without one null is returned.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			CacheManager.writeToDiskCache(url);
		} else if (!CacheManager.hasDiskCache(url, "")) {
			return result;
		}

		// 获得Json字符串
		String json = CacheManager.getInstance(getApplicationContext())
				.loadFile(url);

		// 装配成JSONObject
		try {
			// The cached text is wrapped in braces before parsing, so it is expected to hold
			// object members without the outer braces; a parse failure is swallowed and leaves the
			// result null.
			JSONObject obj = new JSONObject("{" + json + "}");
			result = this.loadJson(obj);
		} catch (JSONException e1) {
		}

		return result;
	}

	protected void bindValue(String url) {
		// 捕获第一页数据
		data = this.loadData(url);

		// Without data no listener is attached, so the download, past and read buttons do nothing.
		if (data == null || data.isEmpty()) {
			// 获取不到封面数据时不绑定
			return;
		}

		/**
		 * 下载按钮
		 */
		mBtnDownload.setOnClickListener(mDownloadListener);

		/**
		 * 往期按钮
		 */
		mBtnPast.setOnClickListener(mPastListener);

		// 杂志名称
		mTvName.setText(IOUtils.covertSafeString(data.get("name").toString()));

		// 杂志类型
		mTvCategory.setText(IOUtils.covertSafeString(data.get("category")
				.toString()));

		// 发行周期
		mTvPeroid.setText(IOUtils.covertSafeString(data.get("cycle")
				.toString()));

		// 出版社
		mTvPublisher.setText(IOUtils.covertSafeString(data.get("issuer")
				.toString()));

		// 最新一期发布日期
		mTvAddedDate.setText(IOUtils.covertSafeString(data.get("publishDate")
				.toString()));

		// 下载地址
		mUrl = data.get("androidZip").toString();

		// 杂志id
		mId = data.containsKey("id") ? data.get("id").toString() : "";

		// 最新一期发布日期
		mPublishDate = IOUtils.covertSafeString(data.get("publishDate")
				.toString());

		// 大图封面
		mCover = data.get("cover").toString();

		// The big cover view is pointed at the cover URL and asked to load it over the placeholder
		// set in onStart.
		mIvBigCover.setRemoteURI(mCover);

		mIvBigCover.loadImage();

		if (data.containsKey("history")) {
			// From here on mRid is the magazine or paper id, which the local-copy checks, the
			// past-issues screen and the download task id all use.
			mRid = data.get("history").toString();
			// aUrl is the remote first page, used only when no local copy exists.
			final String page1 = data.get("aUrl").toString();

			/**
			 *立即阅读
			 */
			mBtnReadNow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The local check is redone on every click, so a download that finished after
					// the screen opened is picked up.
					boolean isReadable = IOUtils.hasLocalCopy(mRtype, mRid,
							getPDate());

					if (data == null || data.isEmpty()) {

						return;
					}

					if (isReadable) {

						// Local path prefix for this issue; the cover path passed on is that
						// prefix's grandparent directory joined with COVER_IMAGE_FILE_NAME.
						String rid = IOUtils.buildLocalUrlPrefix(mRtype,
								mRid, getPDate());
						// maxPage is passed as -1 and the two page counts go separately.
						int vMaxPage = IOUtils.findVMaxPage(mRtype, mRid,
								getPDate());

						int nMaxPage = IOUtils.findNMaxPage(mRtype, mRid,
								getPDate());
						// make use of vertical pages.
						CoverActivity.this.startActivity(new Intent()
								.setClass(CoverActivity.this,
										NavigationActivity.class)
								.putExtra("rid", rid).putExtra("maxPage", -1)
								.putExtra("rcover", new File(new File(rid).getParentFile().getParentFile(),
										DownloadManager.COVER_IMAGE_FILE_NAME).getPath())
								.putExtra("nMaxPage", nMaxPage)
								.putExtra("vMaxPage", vMaxPage)
								.putExtra("rtype", mRtype)
								.putExtra("p3", mRid)
								.putExtra("p4", mId));

						CoverActivity.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_left_out);
					} else if (NetworkUtils.isNetworkAvailable(CoverActivity.this)) {

						// The online case passes the remote first page and cover URL and no page
						// counts; offline with no local copy, the click does nothing.
						Intent intent = new Intent()
								.setClass(CoverActivity.this,
										NavigationActivity.class).putExtra(
										"rid", page1);
						intent.putExtra("rcover", mCover).putExtra("maxPage",
								-1).putExtra("rtype", mRtype).putExtra(
								"p3", mRid).putExtra(
								"p4", mId);
						CoverActivity.this.startActivity(intent);

						CoverActivity.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_left_out);
					}
				}
			});
		}
	}

	private HashMap<String, Object> loadJson(JSONObject obj) {

		// A missing root yields an empty map, which bindValue treats as no data.
		JSONObject root = obj.optJSONObject("root");

		HashMap<String, Object> result = new HashMap<String, Object>(12);

		if (root != null) {
			// history prefers magazineId and falls back to paperId, then to an empty string when
			// neither exists.
			result.put("history",
					root.optString("magazineId", root.optString("paperId")));
			result.put("category", root.optString("channelName", ""));
			// calculate frame data; cover data without a frame data array counts none
			JSONArray frames = root.optJSONArray("frameData");
			// maxPage is the frameData length, for example three frames give 3.
			result.put("maxPage", frames == null ? 0 : frames.length());
			// write other key-value
			Iterator<?> i = root.keys();
			while (i.hasNext()) {
				Object key = i.next();
				if (key instanceof String) {
					result.put(key.toString(), root.opt(key.toString()));
				}
			}
		}
		return result;
	}

	View.OnClickListener mPastListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (data == null || data.isEmpty()) {
				return;
			}

			Intent intent = new Intent();

			intent.setClass(CoverActivity.this, HistoryActivity.class);

			// mRid passed here is the history id from the cover data, not the id this screen was
			// opened with.
			intent.putExtra("rid", mRid);
			intent.putExtra("rtype", mRtype);
			CoverActivity.this.startActivity(intent);

			CoverActivity.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_left_out);
		}
	};

	View.OnClickListener mDownloadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (data == null || data.isEmpty()) {
				return;
			}

			// 如果网络状态不可用，提示网络不可用
			if (!NetworkUtils.isNetworkAvailable(CoverActivity.this)) {
				// Offline, the user is told the service cannot be reached and nothing is queued.
				Toast.makeText(getApplicationContext(), "无法连接服务，请检查您的网络",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// if not downloaded
			if (App.taskQueryView.find(mRid + mPublishDate) == null) {

				// 加到ControlerScheduler
				// 加到View
				ControlScheduler controlScheduler = ControlScheduler
						.getInstance();

				// Runs only on the first add after launch. Stored unfinished tasks are loaded once
				// into the scheduler's paused list, where DownloadView finds them, and do not start
				// by themselves.
				if (!controlScheduler.isLoadedTasks()) {

					// 程序运行后最先ADD一個Task的时候加载下载队列
					List<Task> list = TaskDriver.getInstance(
							getApplicationContext()).getUnFinishedTask();
					// The flag is set before the loop, so stored tasks are loaded at most once per
					// scheduler instance.
					controlScheduler.setLoadedTasks(true);

					for (Task t : list) {

						// 从数据库加载的任务不自动开始
						t.setAutoStart(false);
						// Each stored task gets a controller with no context or view handler and
						// is parked in the paused list.
						TaskController stored = new TaskController();
						stored.setDataSource(t);
						controlScheduler.getPauseTasks().add(stored);
					}
				}

				// 杂志报纸数据采集
				if (TextUtils.equals(mRtype, "magazine")) {

					// The download is logged with p1 codes chosen by type, the same way as the
					// view log in onStart.
					CoverActivity.this.new DoLogTask()
							.execute("p1=81"
									+ "&p3=" + mRid + "&p4=" + mId);
				} else {
					CoverActivity.this.new DoLogTask()
							.execute("p1=82"
									+ "&p3=" + mRid + "&p4=" + mId);
				}

				// 构造下载要素
				Task t = new Task();
				// The task id is mRid followed by mPublishDate, the same key looked up in
				// taskQueryView above, so a second click for the same issue only hides the button.
				t.setName(mTvName.getText().toString());
				t.setContentType(mRtype);
				// 时间混入RID号
				t.setId(mRid + mPublishDate);
				t.setUrl(mUrl);
				t.setCoverUrl(mCover);
				t.setIssueDate(mPublishDate);

				String catalog = DownloadManager.getDownloadFileSaveCatalog(
						mRtype, mRid);

				// The file name is derived from the download URL and saved under a catalog chosen
				// by type and mRid.
				String filename = DownloadManager.getDownloadingFileName(mUrl);

				t.setCatalog(catalog);
				t.setFileName(filename);

				// The task goes to TaskDriver's deleteAndAdd, then is registered as unfinished in
				// App.taskQueryView, whose lookup gates this branch.
				TaskDriver.getInstance(getApplicationContext()).deleteAndAdd(t);

				App.taskQueryView.add(t.getId(),
						TaskQueryView.DownloadStatus.UNFINISHED);

				// Unlike the stored tasks, this one is set to start at once through the scheduler.
				t.setAutoStart(true);

				TaskController download = new TaskController();
				download.setDataSource(t);
				download.setContext(getApplicationContext());
				// The controller gets no view handler from here.
				download.setViewHandler(null);
				controlScheduler.start(download);// 开始下载
				Toast.makeText(getApplicationContext(),
						"《" + mTvName.getText().toString() + "》已经加入下载列表",
						Toast.LENGTH_SHORT).show();
				// Hidden after queuing, as in the already-queued branch below.
				mBtnDownload.setClickable(false);
				mBtnDownload.setVisibility(View.INVISIBLE);
			}

			else {

				// Already present in taskQueryView: only the button is hidden.
				mBtnDownload.setClickable(false);
				mBtnDownload.setVisibility(View.INVISIBLE);

			}
		}
	};
}
