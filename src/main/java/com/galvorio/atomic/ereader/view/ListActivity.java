/*
 * Shows a list of newspaper or magazine areas, chosen by the "rtype" extra that onStart reads.
 * onStart starts a list-loading task with a full-list URL and an update URL, and also starts a log
 * task. The parsed rows reach mCallback, which rebuilds mLlListContent with one inflated row per
 * area (bindRow) and one cell per item (bindCell), then dismisses the loading dialog. Tapping an
 * area header opens AreaMoreActivity and tapping a cell opens CoverActivity, each only while the
 * network is available. onPause cancels the task pair that matches rtype, so it relies on onStart
 * having created that pair.
 */
package com.galvorio.atomic.ereader.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;
import com.galvorio.atomic.ereader.view.task.SimpleCallbackTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends BaseLayoutActivity {

	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog; onCreateDialog builds the
	 * progress dialog for it.
	 */
	private final static int DIALOG_LOADING = 10;
	private ProgressDialog mPdListLoading;

	private SimpleAdapter mAdapter;
	private ArrayList<HashMap<String, Object>> mDataSource;
	/**
	 * onStart creates only the list/log pair that matches rtype, and onPause cancels that same
	 * pair.
	 */
	private LoadPaperListTask mPaperListTask;
	private BaseActivity.DoLogTask mPaperLogTask;
	private LoadMagazineListTask mMagazineListTask;
	private BaseActivity.DoLogTask mMagazineLogTask;

	private ListView mLvMain;
	private LinearLayout mLlListContent;
	/**
	 * "paper" selects the newspaper sources and any other value selects magazines; both click
	 * listeners forward it to the next activity.
	 */
	private String rtype;

	/**
	 * Attached to every cell by bindCell. It reads the item id that bindCell wrote into the cell's
	 * tv_id; without a network it shows a short toast and does not navigate.
	 */
	private View.OnClickListener mItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tvId = (TextView) v.findViewById(R.id.tv_id);
			if (NetworkUtils
					.isNetworkAvailable(ListActivity.this.getApplicationContext())) {
				startActivity(new Intent()
						.setClass(ListActivity.this, CoverActivity.class)
						.putExtra("rid", tvId.getText().toString())
						.putExtra("rtype", rtype));
				ListActivity.this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			} else {
				Toast.makeText(ListActivity.this.getApplicationContext(),
						"无法连接服务，请检查您的网络", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Attached to each row's category TextView by bindRow, whose text is the area name and whose
	 * tag is the areaId.
	 */
	private final View.OnClickListener categoryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tvCategory = (TextView) v;
			if (NetworkUtils
					.isNetworkAvailable(ListActivity.this.getApplicationContext())) {
				Intent i = new Intent(ListActivity.this, AreaMoreActivity.class);
				i.putExtra("category", tvCategory.getText().toString());
				i.putExtra("rid", tvCategory.getTag().toString());
				i.putExtra("rtype", rtype);
				startActivity(i);
				ListActivity.this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			} else {
				Toast.makeText(ListActivity.this.getApplicationContext(),
						"无法连接服务，请检查您的网络", Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * taskStart shows the loading dialog. doCallback clears the content first so a second result
	 * does not duplicate rows, then binds the rows in the order received.
	 */
	private SimpleCallbackTask.UICallback mCallback = new SimpleCallbackTask.UICallback() {

		public void doCallback(Object mResult) {
			mLlListContent.removeAllViews();
			// The result must be the list of row maps built by the task's loadJson; any other type
			// fails on this cast.
			List<Map<String, Object>> data = (List<Map<String, Object>>) mResult;
			for (Map<String, Object> row : data) {
				bindRow(row);
			}
			// mPdListLoading exists only after onCreateDialog has run, so this check covers a
			// result that arrives when the dialog was never shown.
			if (mPdListLoading != null && mPdListLoading.isShowing()) {
				dismissDialog(DIALOG_LOADING);
			}
		}

		public void taskStart() {
			showDialog(DIALOG_LOADING);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_LOADING:
			// The reference is kept so that doCallback and onCreate can test isShowing before
			// dismissing.
			mPdListLoading = new ProgressDialog(this);
			mPdListLoading.setCancelable(true);
			mPdListLoading.setTitle("提示");
			mPdListLoading.setMessage("正在加载...");
			ret = mPdListLoading;
			break;
		default:
			ret = super.onCreateDialog(id);
			break;
		}
		return ret;
	}

	@Override
	public void onSetContentView() {
		setContentView(R.layout.magzine_list);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mLlListContent = (LinearLayout) findViewById(R.id.ll_list_content);
		// The dialog is dismissed only if the network is available and the dialog is already
		// showing.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			if (mPdListLoading != null && mPdListLoading.isShowing()) {
				dismissDialog(DIALOG_LOADING);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		if ("paper".equals(rtype)) {
			mPaperListTask.cancel(true);
			mPaperLogTask.cancel(true);
		} else {
			mMagazineListTask.cancel(true);
			mMagazineLogTask.cancel(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// rtype is read again on every start. The launching intent must carry extras with "rtype",
		// otherwise getExtras or rtype.equals throws.
		rtype = getIntent().getExtras().getString("rtype");
		if (rtype.equals("paper")) {
			setReadFocus();
			queryListenerOfRead();
			setOnFocusChangeListenerOfBook();
		} else {
			setBookFocus();
			queryListenerOfBook();
			setOnFocusChangeListenerOfRead();
		}
		// Each task gets a key string, the shared callback and two URLs (full list, then update
		// list). The log task is started with a parameter that differs per type.
		if (TextUtils.equals(rtype, "paper")) {
			this.mPaperListTask = new LoadPaperListTask(this, "PAPER_LIST",
					this.mCallback);
			this.mPaperListTask
					.execute("http://wireless.reader.example/json/newspaper_all.json","http://wireless.reader.example/json/newspaper_all_update.json");

			this.mPaperLogTask = new BaseActivity.DoLogTask();
			this.mPaperLogTask.execute("p1=22");
		} else {
			this.mMagazineListTask = new LoadMagazineListTask(this,
					"MAGZINE_LIST", this.mCallback);
			this.mMagazineListTask
					.execute("http://wireless.reader.example/json/magazine_all.json","http://wireless.reader.example/json/magazine_all_update.json");
			this.mMagazineLogTask = new BaseActivity.DoLogTask();
			this.mMagazineLogTask.execute("p1=21");
		}

	};

	/**
	 * Inflates one list_row for an area. The header text comes from "areaName" and the tag from
	 * "areaId", which categoryListener reads back. Each item map under "paperData" becomes a cell
	 * in ll_list_content_row, and both task types store their items under that key.
	 */
	private void bindRow(Map<String, Object> row) {

		LinearLayout rowContainer = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.list_row, null);
		TextView tvCategory = (TextView) rowContainer
				.findViewById(R.id.tv_category);
		tvCategory.setTag(row.get("areaId"));
		// loadJson stores optString values, which are "" rather than null when a key is missing,
		// so toString here does not meet null for rows built by these tasks.
		tvCategory.setText(row.get("areaName").toString());
		tvCategory.setOnClickListener(categoryListener);
		LinearLayout llRow = (LinearLayout) rowContainer
				.findViewById(R.id.ll_list_content_row);
		List<Map<String, Object>> cells = (List<Map<String, Object>>) row
				.get("paperData");
		for (Map<String, Object> cell : cells) {
			bindCell(llRow, cell);
		}
		mLlListContent.addView(rowContainer);
	}

	/**
	 * Inflates one list_grid_cell, fills its cover, name, date and id, and adds it to the row. The
	 * id in tv_id is what mItemListener sends as "rid".
	 */
	private void bindCell(LinearLayout row, Map<String, Object> cell) {
		LinearLayout llCell = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.list_grid_cell, null);
		llCell.setOnClickListener(this.mItemListener);
		StubImageView riv = (StubImageView) llCell
				.findViewById(R.id.iv_cover);
		TextView tvName = (TextView) llCell.findViewById(R.id.tv_name);
		TextView tvPublishDate = (TextView) llCell.findViewById(R.id.tv_publish_date);
		TextView tvId = (TextView) llCell.findViewById(R.id.tv_id);

		// "cover" holds "<default drawable id><-><remote cover url>"; the limit -1 keeps an empty
		// url as the second part.
		String[] parts = IOUtils.covertSafeString(cell.get("cover"))
				.split("<->", -1);
		riv.setImageResource(Integer.parseInt(parts[0]));
		riv.setRemoteURI(parts[1]);
		tvName.setText(IOUtils.covertSafeString(cell.get("name")));
		tvPublishDate.setText(IOUtils.covertSafeString(cell.get("publishDate")));
		tvId.setText(IOUtils.covertSafeString(cell.get("id")));
		row.addView(llCell);
	}

	/**
	 * loadJsonArray returns root.areaData, and loadJson turns one area object into a row map with
	 * areaId, areaName, number and a paperData list of item maps. Missing string fields become "".
	 */
	class LoadPaperListTask extends SimpleCallbackTask {

		public LoadPaperListTask(final Context context,
				final String localTime, final SimpleCallbackTask.UICallback callback) {
			super(context, localTime, callback);
		}

		@Override
		protected HashMap<String, Object> loadJson(JSONObject root) {
			final HashMap<String, Object> row = new HashMap<String, Object>(4);
			row.put("areaId", root.optString("areaId"));
			row.put("areaName", root.optString("areaName"));
			row.put("number", root.optString("number"));
			JSONArray array = root.optJSONArray("paperData");
			List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject child = array.optJSONObject(i);
				Map<String, Object> childMap = new HashMap<String, Object>(5);
				childMap.put("id", child.optString("id"));
				childMap.put("name", child.optString("name"));
				// The default newspaper drawable id is joined to the remote URL with "<->", and
				// bindCell splits them apart again.
				childMap.put("cover", R.drawable.img_default_paper + "<->" + child.optString("cover"));
				childMap.put("level", child.optString("level"));
				childMap.put("publishDate", child.optString("publishDate"));
				childList.add(childMap);
			}
			row.put("paperData", childList);
			return row;
		}

		@Override
		protected JSONArray loadJsonArray(JSONObject root) {
			// Expects a top-level "root" object holding the "areaData" array.
			return root.optJSONObject("root").optJSONArray("areaData");
		}

	}

	/**
	 * Reads the magazine JSON (channelData, channelId, channelName, magazineDate) but writes the
	 * same keys as the paper task, so bindRow and bindCell serve both types unchanged.
	 */
	class LoadMagazineListTask extends SimpleCallbackTask {

		public LoadMagazineListTask(final Context context,
				final String localTime, final SimpleCallbackTask.UICallback callback) {
			super(context, localTime, callback);
		}

		@Override
		protected HashMap<String, Object> loadJson(JSONObject root) {
			final HashMap<String, Object> row = new HashMap<String, Object>(4);
			row.put("areaId", root.optString("channelId"));
			row.put("areaName", root.optString("channelName"));
			row.put("number", root.optString("number"));
			JSONArray array = root.optJSONArray("magazineDate");
			List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject child = array.optJSONObject(i);
				Map<String, Object> childMap = new HashMap<String, Object>(5);
				childMap.put("id", child.optString("id"));
				childMap.put("name", child.optString("name"));
				// Uses the same "<->" format as the paper task, with the magazine default drawable.
				childMap.put("cover", R.drawable.img_default_mag + "<->" + child.optString("cover"));
				childMap.put("level", child.optString("level"));
				childMap.put("publishDate", child.optString("publishDate"));
				childList.add(childMap);
			}
			// Stored under "paperData" on purpose, because that is the only key bindRow reads.
			row.put("paperData", childList);
			return row;
		}

		@Override
		protected JSONArray loadJsonArray(JSONObject root) {
			return root.optJSONObject("root").optJSONArray("channelData");
		}

	}

}
