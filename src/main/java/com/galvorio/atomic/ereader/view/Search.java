/*
 * Shows search results for the keyword in the starting intent's "key" extra, in two grids:
 * magazines in gv_main and papers in gv_main2. onCreate builds both lists and their
 * AsyncImageAdapters through bindValue. Each onStart runs SearchTask, which clears the lists and
 * shows pdLoading on the UI thread, fetches the JSON in the background, hands it back through
 * publishProgress to be parsed into both lists, then pads each list to an even count and refreshes
 * its adapter. Tapping a result opens CoverActivity with its id and the type "magazine" or
 * "paper".
 */
package com.galvorio.atomic.ereader.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.Utils;
import com.galvorio.atomic.ereader.view.asyncimage.AsyncImageAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseLayoutActivity {

    EditText editText;
    ImageButton search_del;
    GridView mGvmain;
    /**
     * Shared with mAdaper and changed only on the UI thread (onPreExecute, loadJson, fixData). The
     * list with suffix 2 does the same for papers and mAdaper2.
     */
    ArrayList<HashMap<String, Object>> mDataSource;
    SimpleAdapter mAdaper;

    GridView mGvmain2;
    ArrayList<HashMap<String, Object>> mDataSource2;
    SimpleAdapter mAdaper2;

    /**
     * Each name is both the map key bound by the adapters and the JSON field read in loadJson.
     */
    interface KEY {

        String ID = "id";
        String NAME = "name";
        String COVER = "cover";
        String PUBLISH_DATE = "publishDate";
    }

    @Override
    public void onSetContentView() {

        setContentView(R.layout.search);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindValue();
    }

    /**
     * Attached to gv_main2, the paper grid.
     */
    AdapterView.OnItemClickListener mPaperListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View target, int position, long id) {

            TextView tvId = (TextView) target.findViewById(R.id.tv_id);

            // 判断网络连接是否可用
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                // Padding cells added by fixData have an empty id, so tapping one does nothing
                // while online.
                if (!TextUtils.isEmpty(tvId.getText())) {

                    Intent i = new Intent(Search.this, CoverActivity.class);
                    i.putExtra("rid", tvId.getText().toString());
                    i.putExtra("rtype", "paper");
                    startActivity(i);

                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            } else {

                Toast.makeText(getApplicationContext(), "无法连接服务，请检查您的网络", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Attached to gv_main, which loadJson fills from "magazineData".
     */
    AdapterView.OnItemClickListener mMagazineListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View target, int position, long id) {

            TextView tvId = (TextView) target.findViewById(R.id.tv_id);

            // 判断网络连接是否可用
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                if (!TextUtils.isEmpty(tvId.getText())) {

                    Intent i = new Intent(Search.this, CoverActivity.class);
                    i.putExtra("rid", tvId.getText().toString());
                    i.putExtra("rtype", "magazine");
                    startActivity(i);

                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            } else {

                Toast.makeText(getApplicationContext(), "无法连接服务，请检查您的网络", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // 按传入的关键字搜索
        // The starting intent must carry an extras bundle, or getExtras() returns null here. The
        // search runs again on every onStart; onPreExecute clears old results first, so rows are
        // not duplicated.
        String keyword = getIntent().getExtras().getString("key");
        if (!TextUtils.isEmpty(keyword)) {
            new SearchTask().execute(keyword);
        }
    }

    /**
     * Both grids use the same row layout and key-to-view mapping. The capacity of 5 is only an
     * initial size.
     */
    private void bindValue() {

        mDataSource = new ArrayList<HashMap<String, Object>>(5);
        mGvmain = (GridView) findViewById(R.id.gv_main);
        mAdaper = new AsyncImageAdapter(this, mDataSource, R.layout.block_search_row, new String[] {
                KEY.COVER, KEY.NAME, KEY.PUBLISH_DATE, KEY.ID }, new int[] {
                R.id.iv_cover, R.id.tv_name, R.id.tv_publish_date, R.id.tv_id });

        mGvmain.setAdapter(mAdaper);
        mGvmain.setOnItemClickListener(mMagazineListener);

        mDataSource2 = new ArrayList<HashMap<String, Object>>(5);
        mGvmain2 = (GridView) findViewById(R.id.gv_main2);
        mAdaper2 = new AsyncImageAdapter(this, mDataSource2, R.layout.block_search_row, new String[] {
                KEY.COVER, KEY.NAME, KEY.PUBLISH_DATE, KEY.ID }, new int[] {
                R.id.iv_cover, R.id.tv_name, R.id.tv_publish_date, R.id.tv_id });

        mGvmain2.setAdapter(mAdaper2);
        mGvmain2.setOnItemClickListener(mPaperListener);
    }

    /**
     * Runs in the standard AsyncTask order: onPreExecute, doInBackground, onProgressUpdate for
     * each publishProgress, then onPostExecute, all but doInBackground on the UI thread.
     */
    class SearchTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... keywords) {

            // When offline it returns with no rows. onPostExecute still runs, finds both lists
            // empty (size 0 is even, so no padding) and dismisses pdLoading.
            if (!NetworkUtils.isNetworkAvailable(Search.this)) {
                return null;
            }

            String keyword = keywords[0];

            try {
                // "UTF-8" is always supported, so the catch is not reached. A space, for example,
                // becomes "+".
                keyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {

            }

            String search = "http://api.ereader.example:8080/EReaderWireless/servlet/Search?key=" + keyword;
            String jsonRaw = CacheManager.getInstance(Search.this).loadFile(search, false, "");

            // An empty response is treated as no results.
            if (Utils.isEmpty(jsonRaw)) {
                return null;
            }

            // The lists are filled on the UI thread, where the grids read them.
            publishProgress(jsonRaw);

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            loadJson(values[0]);
        }

        private void loadJson(String jsonRaw) {

            try {
                // The body is read as object members without enclosing braces:
                // "root":{"magazineData":[...]} becomes {"root":{"magazineData":[...]}}.
                JSONObject root = new JSONObject("{" + jsonRaw + "}");

                // 杂志
                // A missing root throws JSONException, and a missing array gives no cells.
                JSONArray magazine = root.getJSONObject("root").optJSONArray("magazineData");

                for (int i = 0; magazine != null && i < magazine.length(); i++) {

                    JSONObject row = magazine.optJSONObject(i);

                    HashMap<String, Object> rowMap = new HashMap<String, Object>(5);

                    // optString gives "" for a missing field, so a result without an id binds an
                    // empty tv_id and cannot be opened.
                    rowMap.put(KEY.ID, row.optString(KEY.ID));
                    rowMap.put(KEY.NAME, row.optString(KEY.NAME));
                    rowMap.put(KEY.COVER, row.optString(KEY.COVER));
                    rowMap.put(KEY.PUBLISH_DATE, row.optString(KEY.PUBLISH_DATE));
                    mDataSource.add(rowMap);
                }

                // 报纸
                JSONArray paper = root.getJSONObject("root").optJSONArray("paperData");

                for (int i = 0; paper != null && i < paper.length(); i++) {

                    JSONObject row = paper.optJSONObject(i);

                    HashMap<String, Object> rowMap = new HashMap<String, Object>(5);

                    rowMap.put(KEY.ID, row.optString(KEY.ID));
                    rowMap.put(KEY.NAME, row.optString(KEY.NAME));
                    rowMap.put(KEY.COVER, row.optString(KEY.COVER));
                    rowMap.put(KEY.PUBLISH_DATE, row.optString(KEY.PUBLISH_DATE));
                    mDataSource2.add(rowMap);
                }

            } catch (JSONException e) {
                // A bad body or a missing "root" throws before any row is added. The lists then
                // stay empty, and onPostExecute still runs.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mDataSource.clear();
            mDataSource2.clear();
            // pdLoading comes from the base activity and is dismissed in onPostExecute.
            pdLoading.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            fixData();

            pdLoading.dismiss();
        }

        /**
         * Pads each list to an even count with one blank cell: 3 magazines become 4, and 0 or 2
         * stay unchanged. The blank cell's cover is a drawable id and its other fields are empty.
         * notifyDataSetChanged runs even when nothing is padded, because the lists were filled in
         * place after the adapters were created.
         */
        private void fixData() {

            // 杂志
            int size = mDataSource.size();
            if (size % 2 != 0) {
                HashMap<String, Object> emptyCell = new HashMap<String, Object>(1);

                emptyCell.put(KEY.ID, "");
                emptyCell.put(KEY.NAME, "");
                emptyCell.put(KEY.COVER, R.drawable.bg_local_blank);
                emptyCell.put(KEY.PUBLISH_DATE, "");

                mDataSource.add(emptyCell);
            }
            mAdaper.notifyDataSetChanged();

            // 报纸
            int size2 = mDataSource2.size();
            if (size2 % 2 != 0) {
                HashMap<String, Object> emptyCell = new HashMap<String, Object>(1);

                emptyCell.put(KEY.ID, "");
                emptyCell.put(KEY.NAME, "");
                emptyCell.put(KEY.COVER, R.drawable.bg_local_blank);
                emptyCell.put(KEY.PUBLISH_DATE, "");

                mDataSource2.add(emptyCell);
            }
            mAdaper2.notifyDataSetChanged();
        }
    }
}
