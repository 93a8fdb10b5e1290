/*
 * Shows an ad image that CacheManager loads under the "AD" key, opens the image's link when
 * tapped, and reports horizontal drags to an optional listener. onInterceptTouchEvent records the
 * X position when the finger goes down. When the finger lifts, it stores the signed X distance in
 * diff and passes it to the listener. The click listener reads that diff and only acts when the
 * gesture moved less than 72 pixels, so a swipe is not taken as a tap. Touch events are never
 * intercepted, so the image child still receives them.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.CacheManager;

public class AdImageView extends LinearLayout {

	private float stratX, stopX;
	private Context mContext;
	private int diff;

	public AdImageView(Context context, String imgurl, final String clickUrl) {
		super(context);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.ad_img, this, true);
		ImageView img = (ImageView) (findViewById(R.id.ad_img));
		Drawable d = CacheManager.getInstance(mContext).loadImage(imgurl, "AD");
		img.setImageDrawable(d);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Math.abs(diff) < 72) {
					if (clickUrl != null) {
						if (clickUrl.endsWith(".json")) {// .json 链接直接打开封面页
							// For a link such as ".../list?t=paper/123.json", the id is the text
							// between the last "/" and ".json", which is "123". The type is the
							// text between the last "=" and the last "/", which is "paper".
							String id = clickUrl.substring(
									clickUrl.lastIndexOf("/") + 1,
									clickUrl.lastIndexOf(".json"));
							String type = clickUrl.substring(
									clickUrl.lastIndexOf("=") + 1,
									clickUrl.lastIndexOf("/"));
							Intent i = new Intent(mContext, CoverActivity.class);
							i.putExtra("rid", id);
							i.putExtra("rtype", type);
							// The context may not be an Activity, and starting an activity from a
							// non-Activity context requires a new task.
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(i);
						} else {
							Uri uri = Uri.parse(clickUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stratX = ev.getX();
			if (mOnMoveChangeListener != null) {
				mOnMoveChangeListener.onStartTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_UP:
			stopX = ev.getX();
			// diff is positive when the finger moved right and negative when it moved left,
			// measured in this view's coordinates.
			diff = (int) (stopX - stratX);
			if (mOnMoveChangeListener != null) {
				mOnMoveChangeListener.onStopTrackingTouch(this, diff);
			}
			break;
		default:
			break;
		}
		// Returning false passes the gesture on, so the image's click listener still fires after
		// diff is set.
		return false;
	}

	public interface OnMoveChangeListener {
		void onStartTrackingTouch(AdImageView currImageView);

		void onStopTrackingTouch(AdImageView currImageView, int diff);
	}

	private OnMoveChangeListener mOnMoveChangeListener;

	public void setOnMoveChangeListener(
			OnMoveChangeListener mOnMoveChangeListener) {
		this.mOnMoveChangeListener = mOnMoveChangeListener;
	}

	public void destroy() {
		System.gc();
	}
}
