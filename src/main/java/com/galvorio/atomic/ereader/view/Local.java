/*
 * Shows downloaded papers and magazines in a grid. onStart rescans local storage for both types,
 * sorts the rows with MapComparable, pads them with blank cells and refreshes the adapter; mBinder
 * decodes each real cover from its file path. Tapping a real cell opens NavigationActivity with
 * page counts and ids taken from its row map. A long press on a real cell offers delete, which
 * removes the row's folder after confirmation and rebuilds the grid. The back key asks for
 * confirmation; OK closes the download scheduler, runs DoQuitTask and closes all activities.
 */
package com.galvorio.atomic.ereader.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.MapComparable;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;
import com.galvorio.atomic.ereader.view.down.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Local extends BaseLayoutActivity {

	private GridView mGvMain;
	private ThumbsCoverAdapter mAdapter;
	private List<Map<String, Object>> mDataSource;
	/**
	 * Id of the quit confirmation shown on the back key.
	 */
	private final static int DIALOG_DOWNLOAD_RUNNING = 1;

	/**
	 * An IOException from closing the scheduler is only printed, and the quit steps still run.
	 */
	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			try {
				ControlScheduler.getInstance().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new DoQuitTask().execute();

			closeAllActivity();
		}
	};
	private ArrayList<Task> lockList;

	/**
	 * Padding cells have an empty "index", so their tv_id text is empty and the tap is ignored. A
	 * real row must hold maxPage, nMaxPage and vMaxPage as integer strings, plus rtype, mRid and
	 * mId.
	 */
	private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView tvId = (TextView) view.findViewById(R.id.tv_id);
			ImageView ivCover = (ImageView) view.findViewById(R.id.iv_cover);
			if (tvId != null && !TextUtils.isEmpty(tvId.getText())) {
				// position indexes mDataSource directly because the adapter was built on this same
				// list.
				Map<String, Object> row = mDataSource.get(position);
				startActivity(new Intent()
						.setClass(Local.this, NavigationActivity.class)
						.putExtra("rid", tvId.getText().toString())
						.putExtra("maxPage",
								Integer.valueOf(row.get("maxPage").toString()))
						.putExtra("rtype", row.get("rtype").toString())
						.putExtra("nMaxPage",
								Integer.valueOf(row.get("nMaxPage").toString()))
						.putExtra("vMaxPage",
								Integer.valueOf(row.get("vMaxPage").toString()))
						.putExtra("rcover", ivCover.getTag().toString())
						.putExtra("p3", row.get("mRid").toString())
						.putExtra("p4", row.get("mId").toString()));
				Local.this.overridePendingTransition(R.anim.push_right_in,
						R.anim.push_left_out);
			}
		}

	};
	/**
	 * Handles only iv_cover. Returning false hands the view to SimpleAdapter's default binding,
	 * which sets tv_id from "index" and sets an Integer cover as an image resource.
	 */
	private SimpleAdapter.ViewBinder mBinder = new SimpleAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean ret = false;
			switch (view.getId()) {
			case R.id.iv_cover:
				// A padding cell's cover is a drawable id, left to the default binding.
				if (data instanceof Integer) {
					break;
				}
				StubImageView riv = (StubImageView) view;
				// The path is kept as the tag so that the click listener can pass it on.
				riv.setTag(textRepresentation);
				// decode the local cover downsampled to save memory
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes a quarter of the width and height; for example, an
				// 800x1200 cover is decoded as 200x300.
				options.inSampleSize =4;
				riv.setImageBitmap(BitmapFactory.decodeFile(
						textRepresentation, options));
				ret = true;
				break;
			}
			return ret;
		}
	};
	/**
	 * The delete menu is inflated only for real cells; a padding cell gets no menu.
	 */
	private View.OnCreateContextMenuListener mContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (!isEmptyView(info.position)) {
				MenuInflater inflater = Local.this.getMenuInflater();
				inflater.inflate(R.menu.local_context, menu);
			}
		}

	};

	@Override
	public void onSetContentView() {
		setContentView(R.layout.local_paper);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This screen hides the title back button and makes it non-clickable; leaving is done with
		// the back key.
		ImageButton returnButton = (ImageButton) this
				.findViewById(R.id.page_vread_title_back);
		returnButton.setVisibility(View.INVISIBLE);
		returnButton.setClickable(false);

		this.mGvMain = (GridView) findViewById(R.id.gv_main);
		this.mDataSource = new ArrayList<Map<String, Object>>();
		this.mAdapter = new ThumbsCoverAdapter(4, this, mDataSource,
				R.layout.local_row, new String[] { "cover", "index" },
				new int[] { R.id.iv_cover, R.id.tv_id });
		this.mAdapter.setViewBinder(mBinder);
		// Long click must be enabled for the context menu to open.
		this.mGvMain.setLongClickable(true);
		this.mGvMain.setAdapter(this.mAdapter);
		this.mGvMain.setOnItemClickListener(this.mClickListener);
		this.mGvMain.setOnCreateContextMenuListener(this.mContextMenuListener);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilt on every start, so downloads or deletions made elsewhere show up when the user
		// returns.
		buildDataSource();
		this.mAdapter.notifyDataSetChanged();
		setLocalFocus();
	}

	private void buildDataSource() {

		// The list is cleared and refilled in place, which keeps the instance the adapter was
		// built with.
		mDataSource.clear();
		mDataSource.addAll(IOUtils.scanLocal("paper"));
		mDataSource.addAll(IOUtils.scanLocal("magazine"));
		// Sorting happens before padding, so blank cells always end up after the real items.
		Collections.sort(mDataSource, new MapComparable());

		fixData();
	}

	// pads the grid with blank cells
	private void fixData() {
		// With 4 items, 5 blanks bring the total to 9. With 10 items, 2 blanks bring it to 12.
		// With 12 items, 12 % 3 is 0, so no blank is added.
		int padCount = 0;
		// The grid is padded to at least nine cells, and beyond that up to the next multiple of
		// three.
		if (mDataSource.size() < 9) {
			padCount = 9 - mDataSource.size();
		} else {
			padCount = (3 - mDataSource.size() % 3) % 3;
		}
		if (padCount != 0) {
			for (int i = 0; i < padCount; i++) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("index", "");
				row.put("bg", "");
				// The cover is an Integer drawable id, which mBinder leaves to the default
				// binding; the empty "index" marks the row as blank for isEmptyView and the click
				// listener.
				row.put("cover", R.drawable.bg_local_blank);
				this.mDataSource.add(row);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// Back is consumed (ret stays true) and opens the quit confirmation instead of finishing.
		case KeyEvent.KEYCODE_BACK:
			showDialog(DIALOG_DOWNLOAD_RUNNING);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}



	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_DOWNLOAD_RUNNING:
			ret = new AlertDialog.Builder(this)
					.setTitle(R.string.lbl_dlg_desktop_title)
					.setMessage(R.string.msg_close)
					.setPositiveButton(R.string.lbl_btn_ok, okListener)
					.setNegativeButton(R.string.lbl_btn_cancel, null).show();
			break;
		default:
			ret = super.onCreateDialog(id);
			break;

		}
		return ret;
	}

	/**
	 * Returns true for a row without "index" or with an empty "index", and false for a position
	 * past the end of the list.
	 */
	private boolean isEmptyView(int pos) {
		boolean ret = false;
		if (this.mDataSource.size() > pos) {
			Map<String, Object> row = this.mDataSource.get(pos);
			if (row != null && row.containsKey("index")) {
				ret = TextUtils.isEmpty(row.get("index").toString());
			} else {
				ret = true;
			}
		}

		return ret;
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_context_delete_local:
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			final int position = mi.position;
			if (this.mDataSource.size() > position) {
				Map<String, Object> row = this.mDataSource.get(position);

				// Only rows with a "folder" entry can be deleted; padding rows have none, so the
				// menu action does nothing for them.
				if (row.containsKey("folder")) {
					String path = row.get("folder").toString();
					// final because the confirmation listener deletes this folder later.
					final File folder = new File(path);
					if (folder.exists()) {
						new AlertDialog.Builder(Local.this)
								.setTitle(R.string.msg_dialog_title)
								.setMessage(R.string.msg_dialog_delete)
								.setPositiveButton(R.string.lbl_btn_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dlg,
													int which) {
												IOUtils.deleteFile(folder);
												// Rescanning after the delete also recomputes the
												// padding, so the grid keeps its minimum size and
												// multiple of three.
												buildDataSource();
												mAdapter.notifyDataSetChanged();
											}
										}).setNegativeButton(R.string.lbl_btn_cancel, null)
								.show();

					}
				}

			}
			break;

		default:
			ret = super.onContextItemSelected(item);
		}

		return ret;

	}

	;
}
