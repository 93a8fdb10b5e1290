/*
 * Shows a GridView inside a LinearLayout and also watches horizontal swipes over it.
 * onInterceptTouchEvent records where a touch starts and, on release, stores the signed distance
 * in diff. It reports moves of 24 pixels or more to the registered listener and never takes the
 * events from the grid. The grid's click handler reads that same diff and opens CoverActivity only
 * for touches that moved less than 24 pixels, so a swipe across an item does not also open it.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页面滑动图片显示view
 */
public class MainDataView extends LinearLayout {

    private OnDataMoveChangeListener mOnMoveChangeListener;
    /**
     * X of the last ACTION_DOWN seen by the interceptor, kept until the matching ACTION_UP.
     */
    private float stratX;
    private float stopX;
    /**
     * Signed horizontal travel of the last finished touch, negative when the finger moved left;
     * set on ACTION_UP before the grid turns that release into a click.
     */
    private int diff;
    private Context mContext;
    private SimpleAdapter magazineAdaper;

    public MainDataView(final Context context, ArrayList<HashMap<String, Object>> data, SimpleAdapter adapter, final int state) {
        super(context);
        this.mContext = context;
        // 添加GridView
        LayoutInflater.from(this.mContext).inflate(R.layout.grid_view_main, this, true);
        GridView gvMain = (GridView) findViewById(R.id.gv_main);
        gvMain.setAdapter(adapter);
        AdapterView.OnItemClickListener ItemListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 跳转到杂志介绍（滑动时不响应点击）
                Log.i("itemListener", "############itemListener");
                // Example: down at x=100 and up at x=110 gives diff 10, so the click goes ahead;
                // up at x=60 gives -40, which was already passed to onStopTrackingTouch, and the
                // click is dropped.
                if (Math.abs(diff) < 24) {
                    TextView tv = (TextView) view.findViewById(R.id.tv_id);
                    boolean isOnline = NetworkUtils.isNetworkAvailable(mContext);
                    if (isOnline) {
                        Intent intent = new Intent(context, CoverActivity.class);
                        intent.putExtra("rid", tv.getText().toString());
                        // state 1 sends "paper"; any other value sends "magazine".
                        if (state == 1){
                            intent.putExtra("rtype", "paper");
                        } else {
                            intent.putExtra("rtype", "magazine");
                        }
                        // Starting an activity from a Context that is not an Activity requires a
                        // new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else {
                        Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        gvMain.setOnItemClickListener(ItemListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stratX = ev.getX();
                // 回调down的响应
                if (mOnMoveChangeListener != null) {
                    mOnMoveChangeListener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                stopX = ev.getX();
                diff = (int) (stopX - stratX);
                Log.i("diff", "%%%%%%%%%%" + diff);
                if (Math.abs(diff) >= 24 && mOnMoveChangeListener != null) {
                    // 回调滑动的响应
                    mOnMoveChangeListener.onStopTrackingTouch(this, diff);
                }
                break;
        }

        // Returning false leaves every event to the grid, so scrolling and clicks keep working
        // while swipes are only observed.
        return false;
    }

    public void setOnDataMoveChangeListener(
            OnDataMoveChangeListener mOnMoveChangeListener) {
        this.mOnMoveChangeListener = mOnMoveChangeListener;
    }

    /**
     * diff is the signed release distance, negative for a leftward swipe.
     */
    public interface OnDataMoveChangeListener {
        public void onStartTrackingTouch(MainDataView dataView);

        public void onStopTrackingTouch(MainDataView dataView, int diff);
    }

    /*
        回收内存
     */
    public void destroy(){
        System.gc();
    }
}
