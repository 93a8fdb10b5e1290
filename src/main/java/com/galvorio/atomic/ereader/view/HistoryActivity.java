/*
 * Lists past issues of one magazine or newspaper in a grid and opens the cover screen for the one
 * tapped. The intent's rtype picks the paper or magazine history URLs and a cache prefix built
 * from the rid. LoadHistoryTask fetches them and turns each entry of root.data into a map of id,
 * name, cover and publishDate held in mDataSource. The view binder loads remote cover images, and
 * fixData pads the list to an even length with a blank cell. Tapping a cell reads the id from its
 * tv_id view and starts CoverActivity.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.XPlusUrlHelper;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于显示刊物的往期列表
 */
public class HistoryActivity extends BaseLayoutActivity {

	GridView mGvmain;

	// 适配器
	SimpleAdapter mAdaper;

	// 数据源
	ArrayList<HashMap<String, Object>> mDataSource;

	// 杂志id
	String mId;

	// 类型分类
	TextView mTvCategory;

	// 数据类型
	String mType;

	@Override
	public void onSetContentView() {
		setContentView(R.layout.area_more);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindValue();

	}

	private void bindValue() {

		mTvCategory = (TextView) findViewById(R.id.tv_category);
		mTvCategory.setText("过往期刊");
		mDataSource = new ArrayList<HashMap<String, Object>>(5);
		mGvmain = (GridView) findViewById(R.id.gv_main);
		// Columns map by position: cover goes to the image, and name, publishDate and id to the
		// three text views; the id text is what the click listener reads later.
		mAdaper = new SimpleAdapter(this, mDataSource,
				R.layout.block_grid_cell, new String[] {
						"cover", "name",
						"publishDate", "id" }, new int[] {
						R.id.iv_cover, R.id.tv_name, R.id.tv_publish_date,
						R.id.tv_id });
		mAdaper.setViewBinder(binder);
		mGvmain.setAdapter(mAdaper);
		mGvmain.setOnItemClickListener(itemListener);
		mType = this.getIntent().getExtras().getString("rtype");
		mId = this.getIntent().getExtras().getString("rid");

		// Any type other than paper is treated as a magazine; the history URL and its update URL
		// are both passed, and the cache prefix keeps paper and magazine histories of the same id
		// apart.
		if (TextUtils.equals(mType, "paper")) {
			new LoadHistoryTask(mAdaper, this, mDataSource,
					"HISTORY_PAPER_" + mId).execute(XPlusUrlHelper
					.getInstance().paperHistory(mId), XPlusUrlHelper
					.getInstance().paperHistoryUpdate(mId));

			/**
			 * 往期报纸采集
			 */
			this.new DoLogTask()
					.execute("p1=42"
							+ "&p3=" + mId);

		} else {
			new LoadHistoryTask(mAdaper, this, mDataSource,
					"HISTORY_MAG_" + mId).execute(XPlusUrlHelper
					.getInstance().magzineHistory(mId), XPlusUrlHelper
					.getInstance().magzineHistoryUpdate(mId));

			/**
			 * 往期杂志采集
			 */
			this.new DoLogTask()
					.execute("p1=41"
							+ "&p3=" + mId);

		}

	}

	SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {

			boolean result = false;
			// Only the cover image is handled here; other views, and a cover whose value is an
			// Integer such as the padding cell's drawable id, return false so SimpleAdapter binds
			// them itself.
			switch (view.getId()) {
			case R.id.iv_cover:
				if (!(data instanceof Integer)) {
					// The type-specific placeholder shows until the cover loads from the URL text.
					StubImageView v = (StubImageView) view;
					if (TextUtils.equals("paper", mType)) {
						v.setImageResource(R.drawable.img_default_paper);
					} else {
						v.setImageResource(R.drawable.img_default_mag);
					}
					v.setRemoteURI(textRepresentation);
					v.loadImage();
					result = true;
				}

			}
			return result;
		}
	};

	// 条目点击
	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View target, int position,
				long id) {

			// tv_id holds the issue id bound from the data; the padding cell's id is empty.
			TextView tvId = (TextView) target.findViewById(R.id.tv_id);

			// The network check comes first, so even a tap on the padding cell shows the offline
			// message.
			if (!NetworkUtils
					.isNetworkAvailable(HistoryActivity.this
							.getApplicationContext())) {
				Toast.makeText(getApplicationContext(), "无法连接服务，请检查您的网络",
						Toast.LENGTH_SHORT).show();

				return;
			}

			// Empty ids, as in the padding cell, are ignored.
			if (!TextUtils.isEmpty(tvId.getText())) {

				Intent intent = new Intent();
				intent.setClass(HistoryActivity.this, CoverActivity.class);
				intent.putExtra("rid", tvId.getText().toString());
				// The type is forwarded from this screen's own intent, and the tapped issue's id
				// becomes the new cover screen's rid.
				intent.putExtra("rtype",
						HistoryActivity.this.getIntent().getExtras()
								.getString("rtype"));
				HistoryActivity.this.startActivity(intent);
				HistoryActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_right_out);
			}

		}

	};

	/**
	 * 往期数据加载Task
	 */
	class LoadHistoryTask extends LoadDataTask {

		public LoadHistoryTask(SimpleAdapter adapter, Context context,
				List<HashMap<String, Object>> data, String prefix) {

			super(adapter, context, data, prefix);

		}

		/**
		 * 把JSONObject类型的Root装配为HashMap类型
		 */
		@Override
		protected HashMap<String, Object> loadJson(JSONObject root) {
			HashMap<String, Object> result = new HashMap<String, Object>(5);

			// Missing fields become empty strings through optString.
			result.put("id", root.optString("id"));
			result.put("name", root.optString("name"));
			result.put("cover",
					root.optString("cover"));
			result.put("publishDate",
					root.optString("publishDate"));

			return result;
		}

		/**
		 * 从原始JSON文件中获取数据内容的JSONArray对象
		 */
		@Override
		protected JSONArray loadJsonArray(JSONObject obj) {

			// Entries are read from the data array under root.
			JSONObject root = obj.optJSONObject("root");
			return root.optJSONArray("data");
		}

		@Override
		protected void fixData() {
			int size = mDataSource.size();

			// An odd count, for example 5 issues, gains one blank entry to make 6; the blank is
			// appended before the base fixData runs, so that step sees the padded list.
			if (size % 2 != 0) {
				HashMap<String, Object> map = new HashMap<String, Object>(1);

				map.put("id", "");
				map.put("name", "");
				map.put("cover",
						R.drawable.bg_local_blank);
				map.put("publishDate", "");
				mDataSource.add(map);

			}

			super.fixData();

		}

	}
}
