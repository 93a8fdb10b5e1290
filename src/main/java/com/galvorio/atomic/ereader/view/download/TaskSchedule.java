/*
 * Singleton scheduler that keeps download tasks in three lists, running, waiting and paused, and
 * finds them by source URL. start submits a task to the thread pool while fewer than maxRuningSize
 * are running; otherwise it sends the task TASK_FLAG_WAIT and queues it. pause and cancel take a
 * task out of its list, then pass the first waiting task to start. Each task's ScheduleHandler
 * receives the success and error codes and calls removeErrorOrSuccessTask, which frees a slot and
 * starts another waiting task. open restores unfinished tasks from the .obj files under the
 * download root.
 */
package com.galvorio.atomic.ereader.view.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galvorio.atomic.ereader.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  下载任务的监控者
 */
public class TaskSchedule {
	
	private static final String TAG = "TaskSchedule";
	/**
	 * Created lazily in getDownloadInstance, without any locking.
	 */
	private static TaskSchedule instance = null;
	// 缺省最大执行队列默认空间为5
	private static int defaultMaxRuningSize = 5;
	// 正在执行的最大任务数,对任务执行队的一种控制
	private int maxRuningSize = defaultMaxRuningSize;

	// 任务池,为了提高线程的复用性
	private ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(5, 10, 0,
			TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(5));
	/**
	 * Each task sits in at most one of these lists; remove searches all three by getSourceURL.
	 */
	private ArrayList<DownloadTask> runingTasks = new ArrayList<DownloadTask>();// 正在运行的任务
	private ArrayList<DownloadTask> waitTasks = new ArrayList<DownloadTask>();// 等待的任务
	private ArrayList<DownloadTask> pauseTasks = new ArrayList<DownloadTask>();// 暂停的任务

	/**
	 * 获取下载管理任务调度器
	 */
	public static TaskSchedule getDownloadInstance() {
		if (instance == null) {
			instance = new TaskSchedule();
		}
		return instance;
	}
	private TaskSchedule(){}
	/**
	 * 开始运行该任务,如果设定运行的最大任务运行单元在设定范围内,则执行该任务。
	 * 否则将此任务加入等待任务集中
	 */
	public void start(DownloadTask downloadTask) {
		// start receives null when getDownloadTaskFromWaits finds no waiting task. That case only
		// logs and returns.
		if (downloadTask == null) {
			Log.i(TAG, "\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\u0575\ufffd\ufffd\ufffd\ufffd\ufffd");
			return;
		} else if (downloadTask.getHandler() == null) {
			// The no-argument Handler binds to the calling thread's Looper, so start must run on a
			// thread that has one. The handler turns the error and success codes into
			// removeErrorOrSuccessTask.
			downloadTask.setHandler(new ScheduleHandler());
		}		
		// Example: with 5 running and maxRuningSize 5, a sixth task is told TASK_FLAG_WAIT and
		// appended to waitTasks without running.
		if (runingTasks.size() < maxRuningSize) {
			Log.i(TAG, "任务调度队列：" + runingTasks.size() + ":" + maxRuningSize
					+ "开始运行一个新的任务！");
			runingTasks.add(downloadTask);
			poolExecutor.execute(downloadTask);
		} else {
			Log.i(TAG, "任务调度队列：" + runingTasks.size() + ":" + maxRuningSize
							+ "任务进入等待！");
			// 通知任务进入等待状态
			downloadTask.getHandler().sendEmptyMessage(DownloadManager.TASK_FLAG_WAIT);
			this.waitTasks.add(downloadTask);
		}
	}

	/**
	 * 暂停指定URL的下载任务
	 * 
	 * @param url 资源访问URL
	 */
	public void pause(String url) {
		DownloadTask downloadTask = remove(url);
		// A URL no list holds, e.g. of a finished task, has nothing to pause.
		if (downloadTask == null) {
			return;
		}
		pauseTasks.add(downloadTask);
		downloadTask.pause();

		// The paused task has left its list, so the first waiting task, if any, can take a slot.
		this.start(this.getDownloadTaskFromWaits());
	}

	/**
	 * 暂停指定的下载任务
	 * 
	 * @param downloadTask 下载任务
	 */
	public void pause(DownloadTask downloadTask) {
		// Removal matches by URL, so the task is taken from whichever list holds a task with the
		// same source URL.
		remove(downloadTask);
		pauseTasks.add(downloadTask);
		downloadTask.pause();

		this.start(this.getDownloadTaskFromWaits());
	}

	/**
	 * 取消指定URL的下载任务
	 * 
	 * @param url 资源访问URL
	 */
	public void cancel(String url) {
		DownloadTask downloadTask = remove(url);
		if (downloadTask == null) {
			return;
		}
		downloadTask.cancel();
		this.start(this.getDownloadTaskFromWaits());
	}

	/**
	 * 取消指定的下载任务
	 * 
	 * @param downloadTask 下载任务
	 */
	public void cancel(DownloadTask downloadTask) {
		remove(downloadTask);
		downloadTask.cancel();

		this.start(this.getDownloadTaskFromWaits());
	}

	/**
	 * 停止指定的下载任务
	 */
	public void stop(DownloadTask downloadTask) {
		// Unlike pause and cancel, stop does not start a waiting task.
		remove(downloadTask);
		downloadTask.stop();
	}

	/**
	 * 尝试启动一个等待任务
	 */
	private void tryToStartOneWaitTask() {
		this.start(this.getDownloadTaskFromWaits());
	}

	/**
	 * 停止并清空当前所有的任务
	 */
	public void close() {
		// Every task in all three lists is stopped first, then all lists are emptied. No waiting
		// task is started afterwards.
		for (int i = 0; i < this.runingTasks.size(); i++) {
			DownloadTask task = runingTasks.get(i);
			task.stop();
		}

		for (int i = 0; i < this.waitTasks.size(); i++) {
			DownloadTask task = waitTasks.get(i);
			task.stop();
		}

		for (int i = 0; i < this.pauseTasks.size(); i++) {
			DownloadTask task = pauseTasks.get(i);
			task.stop();
		}

		this.runingTasks.removeAll(runingTasks);
		this.waitTasks.removeAll(waitTasks);
		this.pauseTasks.removeAll(pauseTasks);
	}

	/**
	 * 指定URL的任务是否在运行、等待或暂停的任务集中
	 */
	public boolean isDownloading(String url) {
		// A null or empty URL is never reported as downloading.
		if (url == null || "".equals(url)) {
			return false;
		}
		for (int i = 0; i < runingTasks.size(); i++) {
			if (runingTasks.get(i).getSourceURL().equals(url)) {
				return true;
			}
		}

		for (int i = 0; i < waitTasks.size(); i++) {
			if (waitTasks.get(i).getSourceURL().equals(url)) {
				return true;
			}
		}

		for (int i = 0; i < pauseTasks.size(); i++) {
			if (pauseTasks.get(i).getSourceURL().equals(url)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 从等待任务集中取出第一个任务
	 */
	public DownloadTask getDownloadTaskFromWaits() {
		if (waitTasks == null || waitTasks.size() == 0) {
			return null;
		}
		// Waiting tasks leave in arrival order, oldest first.
		return waitTasks.remove(0);
	}

	/**
	 * 从运行任务中删除出错或成功的任务
	 */
	public void removeErrorOrSuccessTask() {
		int state;
		DownloadTask downloadTask;
		// Any running task whose state is success or error is dropped, and one waiting task is
		// offered to start for each removal.
		for (int i = 0; i < runingTasks.size(); i++) {
			downloadTask = runingTasks.get(i);
			state = downloadTask.getCurrentTaskState();
			if (state == DownloadManager.TASK_RESULT_SUCCESS
					|| state == DownloadManager.TASK_RESULT_ERROR) {
				runingTasks.remove(i);
				this.tryToStartOneWaitTask();
			}
		}
	}

	/**
	 * 从各个集合中移除指定的任务
	 */
	public DownloadTask remove(String url) {
		if (url == null || "".equals(url)) {
			return null;
		}

		for (int i = 0; i < runingTasks.size(); i++) {
			if (runingTasks.get(i).getSourceURL().equals(url)) {
				return runingTasks.remove(i);
			}
		}

		for (int i = 0; i < waitTasks.size(); i++) {
			if (waitTasks.get(i).getSourceURL().equals(url)) {
				return waitTasks.remove(i);
			}
		}

		for (int i = 0; i < pauseTasks.size(); i++) {
			if (pauseTasks.get(i).getSourceURL().equals(url)) {
				return pauseTasks.remove(i);
			}
		}
		return null;
	}

	/**
	 * 暂停、等待和运行的任务集均为空时返回true
	 */
	public boolean isIdle() {
		// True only when all three lists are empty.
		if (pauseTasks.size() == 0 && waitTasks.size() == 0
				&& runingTasks.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 从各个集合中移除指定的任务
	 */
	public DownloadTask remove(DownloadTask downloadTask) {
		// Delegates to the URL lookup, so the first task found with this source URL is removed,
		// even if it is a different object.
		return this.remove(downloadTask.getSourceURL());
	}

	public int getMaxRuningSize() {
		return maxRuningSize;
	}

	/**
	 * Affects only later start calls; tasks already running are not stopped when the limit is
	 * lowered.
	 */
	public void setMaxRuningSize(int maxRuningSize) {
		this.maxRuningSize = maxRuningSize;
	}

	/**
	 * 恢复历史任务: 非暂停的任务启动, 暂停的任务加入暂停任务集
	 */
	public void open() {
		ArrayList<DownloadTask> downloadTasks = this.scanHistoryDownloading();
		for (int i = 0; i < downloadTasks.size(); i++) {
			DownloadTask task = downloadTasks.get(i);
			// Tasks that are not paused go through start, so beyond the running limit they land in
			// waitTasks.
			if (task.getCurrentTaskState() != DownloadManager.TASK_FLAG_PAUSE) {
				this.start(downloadTasks.get(i));
			} else {
				this.pauseTasks.add(task);
			}
		}
	}

	/**
	 * 搜索文件系统,寻找未完成的任务
	 */
	private ArrayList<DownloadTask> scanHistoryDownloading() {
		ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
		DownloadTask downloadTask;
		ArrayList<File> objFiles = new ArrayList<File>();
		// Collects the .obj files under the download root; each one is read back as a serialized
		// DownloadTask.
		IOUtils.getFiles(objFiles,
				DownloadManager.DOWNLOAD_ROOT_CATALOG, ".obj");
		for (int i = 0; i < objFiles.size(); i++) {
			downloadTask = (DownloadTask) IOUtils.readObject(objFiles.get(i)
					.getAbsolutePath());
			// The stop flag is cleared so that a restored task can run again.
			downloadTask.setStop(false);
			// Tasks saved as successful are skipped, so only unfinished downloads come back.
			if (downloadTask.getCurrentTaskState() != DownloadManager.TASK_RESULT_SUCCESS) {
				downloadTasks.add(downloadTask);
			}
		}
		return downloadTasks;
	}

	/**
	 * Runs on the Looper of the thread that called start, and routes both terminal results to
	 * removeErrorOrSuccessTask; other codes are ignored.
	 */
	private final class ScheduleHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DownloadManager.TASK_RESULT_ERROR:
				Log.i(TAG, "下载出错!");
				TaskSchedule.this.removeErrorOrSuccessTask();
				break;
			case DownloadManager.TASK_RESULT_SUCCESS:
				Log.i(TAG, "下载成功!");
				TaskSchedule.this.removeErrorOrSuccessTask();
				break;
			default:
				break;
			}
		}
	}

}
