/*
 * Activity that lists download tasks as a vertical column of task views, each followed by a split
 * line, and asks for confirmation before quitting. onCreate looks up the list container and then
 * calls initDownload. On later visits, initDownload rebuilds a view for every controller the
 * ControlScheduler singleton already holds. On the first visit, it loads unfinished tasks from
 * TaskDriver into the scheduler's paused list. The back key opens a dialog whose OK button closes
 * the scheduler, runs DoQuitTask and closes every activity. createDownloadingConfirmDialog removes
 * a single item and cancels its task through the separate TaskSchedule singleton.
 */
package com.galvorio.atomic.ereader.view.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.view.BaseActivity;
import com.galvorio.atomic.ereader.view.BaseLayoutActivity;
import com.galvorio.atomic.ereader.view.down.ControlScheduler;
import com.galvorio.atomic.ereader.view.down.DownTaskView;
import com.galvorio.atomic.ereader.view.down.DownloadItemView;
import com.galvorio.atomic.ereader.view.down.Task;
import com.galvorio.atomic.ereader.view.down.TaskController;
import com.galvorio.atomic.ereader.view.down.TaskDriver;

import java.io.IOException;
import java.util.List;

public class DownloadView extends BaseLayoutActivity {
	/**
	 * Parent for the split lines, and the container passed to every DownTaskView this activity
	 * creates.
	 */
	private LinearLayout downloadListView;
	/**download主视图*/
	private LinearLayout downloadView;
	/** 每一个下载任务的布局参数 */
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);

	/**
	 * onCreate looks up down_ll and download_list_view in this layout after super.onCreate
	 * returns.
	 */
	@Override
	public void onSetContentView() {
		setContentView(R.layout.download);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadView = (LinearLayout)findViewById(R.id.down_ll);
		downloadListView = (LinearLayout) this
			.findViewById(R.id.download_list_view);
		// 初始化下载
		initDownload();
		// The title back button is hidden and disabled, so the only way out is the back key and
		// its confirmation dialog.
		ImageButton returnButton = (ImageButton) findViewById(R.id.page_vread_title_back);
		returnButton.setVisibility(View.INVISIBLE);
		returnButton.setClickable(false);
	}
	/**
	 * 初始化下载任务
	 */
	private void initDownload() {
		ControlScheduler scheduler = ControlScheduler.getInstance();
		// If the scheduler already holds tasks, views are rebuilt from its controllers. Otherwise
		// unfinished tasks are read once from TaskDriver into the scheduler's paused list, and the
		// flag is set so later visits take the first branch.
		Boolean isLoadedTasks = scheduler.isLoadedTasks();
		synchronized (isLoadedTasks) {
			if (isLoadedTasks) {
				// Only running controllers get autoStart true. For example, with 2 running, 1
				// paused and 3 waiting, 6 views are built and only the first 2 keep downloading.
				List<TaskController> tasks = scheduler.getRuningTasks();
				createItemViewFromTasks(tasks, true);
				tasks = scheduler.getPauseTasks();
				createItemViewFromTasks(tasks, false);
				tasks = scheduler.getWaitTasks();
				createItemViewFromTasks(tasks, false);
			} else {
				List<Task> tasks = TaskDriver.getInstance(
						getApplicationContext()).getUnFinishedTask();
				// The flag is set before the loop, so a later visit uses the rebuild branch even
				// if the list is empty.
				scheduler.setLoadedTasks(true);
				for (Task t : tasks) {
					// Restored tasks are shown stopped and wait for the user to start them.
					t.setAutoStart(false);
					DownTaskView tv = getDefaultDownTaskView();
					TaskController controller = new TaskController();
					controller.setDataSource(t);
					// Registering the controller here lets the next visit rebuild this view from
					// the paused list, with autoStart false.
					scheduler.getPauseTasks().add(controller);
					tv.setTaskController(controller);
					tv.setDataSource(t);
				}
			}
		}
	}
	/**
	 * 从tasks任务集合中创建视图
	 */
	private void createItemViewFromTasks(List<TaskController> tasks,
			boolean autoStart) {
		for (TaskController tskController : tasks) {
			Task task = tskController.getDataSource();
			DownTaskView downView = getDefaultDownTaskView();
			
			downView.setTaskController(tskController);
			// autoStart is set on the shared Task before setDataSource, so the view sees the
			// chosen value when it binds.
			task.setAutoStart(autoStart);
			downView.setDataSource(task);
		}
	}
	/**
	 * 获取默认的downTaskView
	 */
	private DownTaskView getDefaultDownTaskView() {
		// Every call also appends one split line, so N tasks add N lines to the list.
		DownTaskView downView = new DownTaskView(this,
				getApplicationContext(), downloadListView);
		// 添加分割线
		ImageView splitLine = new ImageView(getApplicationContext());
		splitLine.setBackgroundResource(R.drawable.download_item_split_line);
		// Full width, 2 pixels high.
		LinearLayout.LayoutParams splitLineLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				2);
		splitLine.setLayoutParams(splitLineLP);
		downloadListView.addView(splitLine);
		
		return downView;
	}
	/**
	 * 以下为处理用户退出代码
	 * 按返回键时弹出确认对话框
	 */
	private static final int DIALOG_DOWNLOAD_RUNNING = 1;
	DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
			// A failure to close is only printed, so the quit and the closing of activities still
			// go ahead.
			try {
				ControlScheduler.getInstance().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new DoQuitTask().execute();
			// 结束所有activity
			BaseActivity.closeAllActivity();

		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		this.setDownFocus();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is always consumed by returning true, so the activity is not finished
			// here; leaving depends on the dialog's OK button.
			showDialog(DIALOG_DOWNLOAD_RUNNING);
			r = true;
			break;
		default:
			r = super.onKeyDown(keyCode, event);
			break;
		}
		return r;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_DOWNLOAD_RUNNING:
			// The negative button has no listener, so it only dismisses the dialog and leaves
			// downloads untouched.
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.lbl_dlg_desktop_title).setMessage(
					R.string.msg_close).setPositiveButton(
					R.string.lbl_btn_ok, okListener).setNegativeButton(
					R.string.lbl_btn_cancel, null).show();
			break;
		default:
			dialog = super.onCreateDialog(id);

		}
		return dialog;
	}
	/**
	 * 放弃本期创建Dialog
	 */
	public Dialog createDownloadingConfirmDialog(final DownloadItemView downLayoutItem,
			final DownloadTask downloadTask) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_dialog_title);
		builder.setMessage("确认取消本期下载吗？");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 移除页面上的项
				downloadListView.removeView(downLayoutItem);
				final DownloadItemView taskView = new DownloadItemView(DownloadView.this);
				downloadListView.addView(taskView, downloadListView.getChildCount(),
						layoutParams);
				// 取消正在下载订阅
				TaskSchedule.getDownloadInstance().cancel(downloadTask);
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		// Touching outside the dialog dismisses it without cancelling anything.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
