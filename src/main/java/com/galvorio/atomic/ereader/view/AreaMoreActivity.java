/*
 * Shows a grid of the areas of one publication when the type is "paper", or of its channels
 * otherwise, and opens the cover page of a tapped entry. The launching intent must carry
 * "category", "rtype" and "rid" extras. bindValue reads these extras, binds a SimpleAdapter to
 * mDataSource and starts a LoadAreaTask. The task gets a list URL, an update-check URL and a key
 * such as "AREA_7" or "CHANNEL_7". LoadAreaTask turns each JSON entry into a row map and pads an
 * odd count with a blank cell. onStart sends a log entry whose code depends on the same type test.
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

public class AreaMoreActivity extends BaseLayoutActivity {

	@Override
	public void onSetContentView() {
		setContentView(R.layout.area_more);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.bindValue();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.doLogTask();
	}

	private void bindValue() {
		mTvCategory = (TextView) this.findViewById(R.id.tv_category);
		// getExtras() is null when the intent has no extras, so the launching intent must supply
		// them.
		mTvCategory.setText(this.getIntent().getExtras().getString("category"));
		mDataSource = new ArrayList<HashMap<String, Object>>(5);
		mGvmain = (GridView) this.findViewById(R.id.gv_main);
		// Each row's values go to the matching views. The id lands in the tv_id text view, which
		// the click listener reads back later.
		mAdaper = new SimpleAdapter(this, mDataSource, R.layout.block_grid_cell,
				new String[] { "cover", "name", "publishDate", "id" },
				new int[] { R.id.iv_cover, R.id.tv_name, R.id.tv_publish_date, R.id.tv_id });
		mAdaper.setViewBinder(binder);
		mGvmain.setAdapter(mAdaper);
		mGvmain.setOnItemClickListener(itemListener);
		mType=this.getIntent().getExtras().getString("rtype");
		mId = this.getIntent().getExtras().getString("rid");
		// mType and mId are set here in onCreate, before onStart's doLogTask reads them.
		if (TextUtils.equals(mType, "paper")) {
			new LoadAreaTask(mAdaper, this, mDataSource, "AREA_"+mId).execute(
					XPlusUrlHelper.getInstance().areaList(mId),
					XPlusUrlHelper.getInstance().areaListhasUpdate(mId));
		} else {
			new LoadAreaTask(mAdaper, this, mDataSource, "CHANNEL_"+mId).execute(
					XPlusUrlHelper.getInstance().channelList(mId),
					XPlusUrlHelper.getInstance().channelListhasUpdate(mId));
		}
	}
	
	private void doLogTask(){
		if (TextUtils.equals(mType, "paper")) {
			// Papers log code 32 and other types log 31. For example, id 7 gives "p1=32&p2=7".
			new BaseActivity.DoLogTask().execute("p1=32"+"&p2="+mId);
		}else{
			new BaseActivity.DoLogTask().execute("p1=31"+"&p2="+mId);
		}
	}

	GridView mGvmain;
	ArrayList<HashMap<String, Object>> mDataSource;
	SimpleAdapter mAdaper;
	TextView mTvCategory;
	String mType;
	String mId;

	SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean flag = false;
			// Only the cover view is handled here. Returning false lets SimpleAdapter bind the
			// other views in its default way.
			switch (view.getId()) {
			case R.id.iv_cover:
				// An Integer cover is the blank-cell drawable added by fixData, so it skips remote
				// loading and falls back to default binding.
				if (!(data instanceof Integer)) {
					StubImageView iv = (StubImageView) view;
					// The grid reuses a cell's view for another item, so every binding sets its cover.
					iv.setRemoteURI(textRepresentation);
					iv.loadImage();
					flag = true;
				}
				break;
			default:
				break;
			}
			return flag;
		}

	};

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View target,
				int position, long id) {
			// The entry id comes from the cell's tv_id text. A padding cell has an empty id, so
			// tapping it does nothing.
			TextView tvId = (TextView) target.findViewById(R.id.tv_id);
			// The network check runs first, so an offline tap shows the toast even on a blank
			// cell.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				if (!TextUtils.isEmpty(tvId.getText())) {
					Intent i = new Intent(AreaMoreActivity.this,
							CoverActivity.class);
					i.putExtra("rid", tvId.getText().toString());
					// The rtype this activity received is passed on unchanged to the cover page.
					i.putExtra("rtype", getIntent().getExtras().getString(
							"rtype"));
					AreaMoreActivity.this.startActivity(i);
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_left_out);
				}
			} else {
				Toast.makeText(getApplicationContext(), "无法连接服务，请检查您的网络", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Supplies the list-specific steps to LoadDataTask: where the array is, how each object
	 * becomes a row, and how the list is padded.
	 */
	class LoadAreaTask extends LoadDataTask {

		public LoadAreaTask(SimpleAdapter pAdapter, Context pContext, List<HashMap<String, Object>> pDataSource, String pLocalTimeKey) {
			super(pAdapter, pContext, pDataSource, pLocalTimeKey);
		}

		@Override
		protected HashMap<String, Object> loadJson(JSONObject jo) {
			HashMap<String, Object> map = new HashMap<String, Object>(5);
			// optString returns "" for a missing key, so absent fields appear as empty text
			// instead of failing.
			map.put("id", jo.optString("id"));
			map.put("name", jo.optString("name"));
			map.put("cover", jo.optString("cover"));
			map.put("level", jo.optString("level"));
			map.put("publishDate", jo.optString("publishDate"));
			return map;
		}
		
		@Override
		protected JSONArray loadJsonArray(JSONObject jobject) {
			// The array is looked up under "root" as "Data" first, then as "data".
			JSONArray datas =jobject.optJSONObject("root").optJSONArray("Data");
			if(datas==null){
				datas = jobject.optJSONObject("root").optJSONArray("data");
			}
			return datas;
		}
		
		@Override
		protected void fixData() {
			// For example, 5 rows give 5 % 2 = 1, so one blank row is appended to make 6. The
			// padding is added before the base class's fixData runs.
			int dsCount = mDataSource.size();
			// 奇数个时补一个空白格，使网格两列对齐
			if (dsCount % 2 != 0) {
				HashMap<String, Object> map = new HashMap<String, Object>(1);
				map.put("id", "");
				map.put("name", "");
				map.put("cover", R.drawable.bg_local_blank);
				map.put("publishDate", "");
				mDataSource.add(map);
			}
			super.fixData();
		}

	}

}
