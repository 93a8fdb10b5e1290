/*
 * Shows locally stored magazines as a grid of cover thumbnails and opens the tapped one in
 * NavigationActivity. onCreate fills one shared list from IOUtils.scanLocal("magazine") and pads
 * it with blank cells; the adapter, the click and context-menu listeners and the delete handler
 * all read that same list by position. A horizontal fling anywhere on the grid finishes this
 * screen and starts Local. A long press on a real cell offers deletion, which removes the
 * magazine's folder after confirmation, then rescans and refreshes the grid in place.
 */
package com.galvorio.atomic.ereader.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalMag extends BaseLayoutActivity {
    // 手势处理类
    private GestureDetector mDetector;
    // 缩略封面显示
    private GridView mGvMain;
    // 缩略封面数据适配器
    private ThumbsCoverAdapter mAdapter;
    // 子项目数据
    private List<Map<String, Object>> mDataSource;
    // 背景控件
    private RelativeLayout mRlMain;

    /**
     * Reads the cell's views rather than only the row, because the cover path exists only as the
     * image view's tag, which mBinder sets while binding.
     */
    private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            TextView tv = (TextView) view.findViewById(R.id.tv_id);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_cover);
            // Padding cells bind an empty index, so taps on them do nothing; "maxPage" must hold
            // an integer string for a real row, or Integer.valueOf throws.
            if (tv != null && !TextUtils.isEmpty(tv.getText())) {
                // 翻阅内容
                Map<String, Object> row = mDataSource.get(position);
                startActivity(new Intent()
                        .setClass(LocalMag.this, NavigationActivity.class)
                        .putExtra("rid", tv.getText().toString())
                        .putExtra("maxPage", Integer.valueOf(row.get("maxPage").toString()))
                        .putExtra("rtype", "magazine")
                        .putExtra("rcover", iv.getTag().toString()));
            }
        }
    };

    private SimpleAdapter.ViewBinder mBinder = new SimpleAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean match = false;
            switch (view.getId()) {
                case R.id.iv_cover: {
                    // A padding cell's cover is a drawable id, left to the default binding.
                    if (data instanceof Integer) {
                        break;
                    }
                    StubImageView riv = (StubImageView) view;
                    // The tag keeps the cover file path so that onItemClick can pass it on as
                    // "rcover".
                    riv.setTag(textRepresentation);
                    BitmapFactory.Options ops = new BitmapFactory.Options();
                    // Decodes a reduced thumbnail rather than the full-size cover image.
                    ops.inSampleSize = 6;
                    riv.setImageBitmap(BitmapFactory.decodeFile(textRepresentation, ops));
                    match = true;
                }
                break;
                default:
                    break;
            }
            return match;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRlMain = (RelativeLayout) findViewById(R.id.rl_main);
        // 设置内容控件背景
        tileBackground();
        // 设置可感应手势操作
        bindFlling();
        // 显示本地杂志列表
        mGvMain = (GridView) findViewById(R.id.gv_main);
        // The list is created once and only mutated afterwards, so the adapter keeps pointing at
        // it and sees rescans after notifyDataSetChanged.
        mDataSource = new ArrayList<Map<String, Object>>();
        buildDataSource();
        // Keys "cover" and "index" map to iv_cover and tv_id in that order, so reordering one
        // array requires reordering the other.
        mAdapter = new ThumbsCoverAdapter(4, this, mDataSource,
                R.layout.local_row2, new String[]{"cover", "index"},
                new int[]{R.id.iv_cover, R.id.tv_id});
        mAdapter.setViewBinder(mBinder);
        mGvMain.setAdapter(mAdapter);
        mGvMain.setOnItemClickListener(mClickListener);
        // mDetector is created in bindFlling earlier in onCreate, which must stay before this
        // listener can receive touches.
        mGvMain.setOnTouchListener(mTouchListener);
        mGvMain.setLongClickable(true);
        mGvMain.setOnCreateContextMenuListener(mContextMenuListener);
    }

    @Override
    public void onSetContentView() {
        setContentView(R.layout.local_paper);
    }

    private void buildDataSource() {
        // Clears before refilling so a rescan after deletion does not duplicate rows or keep old
        // padding.
        mDataSource.clear();
        mDataSource.addAll(IOUtils.scanLocal("magazine"));
        fixData();

    }

    /**
     * Pads with blank rows up to at least nine cells, and beyond that up to a multiple of three.
     * For example, 4 magazines get 5 blanks, making 9; 10 get (3 - 1) % 3 = 2, making 12; and 12
     * get (3 - 0) % 3 = 0, so no blanks are added.
     */
    private void fixData() {
        int fixNum = 0;
        if (mDataSource.size() < 9) {
            fixNum = 9 - mDataSource.size();
        } else {
            fixNum = (3 - (mDataSource.size() % 3)) % 3;
        }
        if (fixNum == 0) {
            return;
        } else {
            for (int i = 0; i < fixNum; i++) {
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("index", "");
                row.put("cover", R.drawable.bg_local_blank);
                mDataSource.add(row);
            }
        }
    }

    /**
     * 平铺背景
     */
    @SuppressWarnings("deprecation")
    private void tileBackground() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_local_mag);
        BitmapDrawable bd = new BitmapDrawable(bitmap);
        // Only the vertical axis repeats, so the background tiles downward.
        bd.setTileModeY(Shader.TileMode.REPEAT);
        bd.setDither(true);
        mRlMain.setBackgroundDrawable(bd);
    }

    /**
     * 手势操作处理
     */
    private void bindFlling() {
        mDetector = new GestureDetector(new GestureListener());
    }

    // 处理手势
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public final static int FLING_MIN_DISTANCE = 100;

        public final static int FLING_MIN_VELOCITY = 150;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            // Both directions open Local, so the sign only selects which check fires. Returning
            // false leaves the event unconsumed, so the grid still scrolls and handles clicks.
            if ((e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
                startActivity(new Intent(LocalMag.this, Local.class));
                LocalMag.this.finish();
            }
            if ((e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                    && Math.abs(velocityX) > FLING_MIN_VELOCITY)) {
                startActivity(new Intent(LocalMag.this, Local.class));
                LocalMag.this.finish();
            }
            return false;
        }

    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every grid touch is passed to the detector first.
            return mDetector.onTouchEvent(event);
        }
    };

    private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo acm = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Padding cells get no menu, so the delete action appears only for real magazines.
            if (!isEmptyView(acm.position)) {
                getMenuInflater().inflate(R.menu.local_context, menu);
            }
        }
    };

    private boolean isEmptyView(int position) {
        // A position past the end counts as non-empty; a null row, or one without "index", counts
        // as empty.
        if (mDataSource.size() <= position) return false;
        Map<String, Object> row = mDataSource.get(position);
        if (row == null) return true;
        if (!row.containsKey("index")) return true;
        return TextUtils.isEmpty(row.get("index").toString());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_context_delete_local: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = info.position;
                // A row without "folder", or a folder already gone from disk, leaves the handler
                // silently with no dialog, yet the item is still reported as handled.
                if (mDataSource.size() <= position) break;
                Map<String, Object> row = mDataSource.get(position);
                if (!row.containsKey("folder")) break;
                String folder = row.get("folder").toString();
                // Declared final so the dialog's click callback can capture it.
                final File folderFile = new File(folder);
                if (!folderFile.exists()) break;
                new AlertDialog.Builder(this).setTitle(R.string.lbl_dlg_desktop_title).setMessage(R.string.msg_dialog_delete)
                        .setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IOUtils.deleteFile(folderFile);
                                // Rescanning reruns fixData, so the grid is padded again for the
                                // new count before notifyDataSetChanged redraws it.
                                buildDataSource();
                                mAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.lbl_btn_cancel, null).show();
            }
            break;
            default:
                // Context items other than delete go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

}
