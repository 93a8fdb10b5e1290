/*
 * Shows the reading history as a grid of covers, read from a serialized list kept in the app's
 * private files. onCreate tiles the background, creates mDataSource, fills it through
 * buildDataSource (which drops local entries whose cover file is gone, then pads via fixData) and
 * binds it with a SimpleAdapter whose mBinder loads each cover from the network or from a file
 * path. Tapping a non-blank cell opens NavigationActivity with the item's id and cover string, but
 * only while the network is available; otherwise a toast is shown.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.ReadHistoryItem;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReadHistory extends BaseLayoutActivity {

    /**
     * Resolved by getFileStreamPath in buildDataSource to a file in the app's private files
     * directory.
     */
    private static final String HISTORY_FILE_NAME = "history.obj";

    private RelativeLayout mRlMain;
    private GridView mGvMain;
    private SimpleAdapter mAdapter;

    private List<Map<String, Object>> mDataSource;
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView tv = (TextView) view.findViewById(R.id.tv_id);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_cover);

            // 判断网络连接是否可用
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                // Padding cells from fixData have an empty "index", so their tv_id text is empty
                // and tapping them does nothing while online. The cover tag read below is set only
                // by mBinder, which skips padding cells.
                if (null != tv && !TextUtils.isEmpty(tv.getText())) {

                    startActivity(new Intent().setClass(ReadHistory.this, NavigationActivity.class)
                            .putExtra("rid", tv.getText().toString()).putExtra("rcover", iv.getTag().toString()));

                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }

            } else {

                Toast.makeText(getApplicationContext(), "无法连接服务，请检查您的网络", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Returns true only for a String cover on iv_cover; for tv_id text and Integer padding covers
     * it returns false, so SimpleAdapter applies its default binding.
     */
    private SimpleAdapter.ViewBinder mBinder = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String text) {

            boolean replaced = false;

            switch (view.getId()) {

                case R.id.iv_cover:
                    // A padding cell's cover is a drawable id, left to the default binding.
                    if (data instanceof Integer) {
                        break;
                    }
                    StubImageView ivCover = (StubImageView) view;
                    // The tag keeps the cover string so the click listener can pass it on as
                    // "rcover".
                    ivCover.setTag(text);

                    if (text.startsWith("http")) { // 网络图片

                        // The grid reuses a cell's view for another item, so every binding sets its cover.
                        ivCover.setRemoteURI(text);
                        ivCover.setImageResource(R.drawable.img_default_mag);
                        ivCover.loadImage();

                    } else { // 本地图片
                        ivCover.setImageDrawable(Drawable.createFromPath(text));

                    }

                    replaced = true;
                    break;
            }

            return replaced;
        }
    };

    @Override
    public void onSetContentView() {

        // onCreate looks up rl_main and gv_main right after super.onCreate, so this layout must
        // supply both.
        setContentView(R.layout.local_paper);
    }

    /**
     * 读取阅读历史并构建数据源
     */
    private void buildDataSource() {

        File file = getFileStreamPath(HISTORY_FILE_NAME);

        try {

            List<ReadHistoryItem> result;

            // With no file the list is empty, and fixData then adds 9 blank cells.
            if (file.exists()) {

                FileInputStream fis = new FileInputStream(file);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);

                    // If the file does not hold a list of ReadHistoryItem, a ClassCastException
                    // here or in the loop below is caught by the outer handler.
                    result = (List<ReadHistoryItem>) ois.readObject();

                    ois.close();
                } finally {
                    fis.close();
                }

            } else {
                result = new ArrayList<ReadHistoryItem>();
            }

            for (int i = 0; i < result.size(); i++) {

                ReadHistoryItem rhi = result.get(i);

                Map<String, Object> row = new HashMap<String, Object>();

                // The prefix test is on mUrl, but the existence check is on mCover. Only non-http
                // entries can be dropped.
                if (!rhi.mUrl.startsWith("http")) { // 本地图片

                    if (!new File(rhi.mCover).exists()) {
                        // The entry is removed from this local list only; nothing here writes it
                        // back. i-- keeps the next entry from being skipped: with [A,B,C] and A
                        // dropped at i=0, i becomes -1, then 0, which now reads B.
                        result.remove(rhi);
                        i--;
                    } else {
                        row.put("index", rhi.mUrl);
                        row.put("cover", rhi.mCover);
                    }

                } else {
                    row.put("index", rhi.mUrl);
                    row.put("cover", rhi.mCover);
                }

                // A row stays empty only when its entry was dropped above.
                if (!row.isEmpty()) {
                    mDataSource.add(row);
                }
            }

        } catch (Exception e) {
            // Any read, deserialization or cast failure is only logged. Rows added so far are
            // kept, and fixData still pads.
            e.printStackTrace();
        }

        fixData();
    }

    /**
     * Pads to at least 9 cells and then to a multiple of 3: 0 rows get 9 blanks, 4 get 5, 10 get
     * (3-1)%3=2 to make 12, and 12 get none. Blank rows have an empty "index" and a drawable id as
     * "cover", which mBinder and the click listener both skip.
     */
    private void fixData() {

        int missing;

        if (mDataSource.size() < 9) {
            missing = 9 - mDataSource.size();
        } else {
            missing = (3 - mDataSource.size() % 3) % 3;
        }

        if (missing != 0) {

            for (int i = 0; i < missing; i++) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("index", "");
                row.put("cover", R.drawable.bg_local_blank);
                mDataSource.add(row);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tileBackground reads mRlMain, so it must be assigned first.
        mRlMain = (RelativeLayout) findViewById(R.id.rl_main);
        tileBackground();

        mGvMain = (GridView) findViewById(R.id.gv_main);

        // The list must exist before buildDataSource, which appends to it. The adapter below holds
        // this same list.
        mDataSource = new ArrayList<Map<String, Object>>();

        buildDataSource();

        // "cover" binds to iv_cover and "index" to tv_id. The padding rows are already in the
        // list, so they show too.
        mAdapter = new SimpleAdapter(ReadHistory.this, mDataSource, R.layout.local_row2,
                new String[] {"cover", "index"}, new int[] {R.id.iv_cover, R.id.tv_id});
        mAdapter.setViewBinder(mBinder);

        mGvMain.setAdapter(mAdapter);
        mGvMain.setOnItemClickListener(mClickListener);
    }

    /**
     * 设置背景纵向复制
     */
    private void tileBackground() {

        // Only the Y tile mode is set, so the bitmap repeats down the layout's height.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_local_mag);

        BitmapDrawable bd = new BitmapDrawable(bitmap);
        bd.setTileModeY(Shader.TileMode.REPEAT);
        bd.setDither(true);

        mRlMain.setBackgroundDrawable(bd);
    }
}
