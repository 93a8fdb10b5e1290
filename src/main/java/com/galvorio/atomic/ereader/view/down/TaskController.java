/*
 * Runs one download task through a status state machine. setDataSource moves IDLE to INITIALIZED,
 * prepare opens the local file at its current length and requests the remaining bytes with a Range
 * header, and run copies the stream into the file in 1 KB blocks, then unzips the file and records
 * success. pause and stop only change currentStatus, and delete does the same while a download is
 * running; the copy loop checks that status after each block and acts on it. Progress and outcomes
 * go out as Messages to a view Handler and a schedule Handler, and task rows are stored through
 * the TaskDriver singleton.
 */
package com.galvorio.atomic.ereader.view.down;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载任务管理器 功能说明:
 * 对一个待下载文件控制，如设置下载控制器的观察者、指示下载过程、下载完成通知视图进行更新等操作
 */
public class TaskController implements Runnable
{
	/**
	 * 下载控制器的初始状态
	 */
	public final static int IDLE = 0x01; // 初始化时就是此状态

	/** 已初始化状态:setDataSource() */
	public final static int INITIALIZED = 0x02;

	/** ** 准备状态:prepare() */
	public final static int PREPARING = 0x04;
	/**
	 * Reached when prepare() has opened both the file and the stream; run() starts copying only
	 * from this state or from PAUSED.
	 */
	public final static int PREPARED = 0x08;

	/** 开始状态 */
	public final static int STARTED = 0x10;

	/** 暂停状态 */
	public final static int PAUSED = 0x20;

	/** 停止状态 */
	public final static int STOPPED = 0x40;

	/** 下载成功 */
	public final static int SUCCESS = 0x80;

	/** 错误状态 */
	public final static int ERROR = 0x100;

	/** 被删除状态 */
	public final static int DELETED = 0x200;

	/** 任务控制器锁 */
	private Boolean controllerLock = false;

	/** 下载任务数据源 */
	private Task dataSource;

	/** 当前下载控制器的状态 */
	private volatile int currentStatus = IDLE;

	/** 应用程序上下文 */
	private Context context;

	/** 下载任务视图消息处理句柄 */
	private Handler viewHandler;

	/** 下载任务调度句柄 */
	private Handler scheduleHandler;

	/** 当前下载的文件 */
	private File downloadingFile;

	/** 文件输入流 */
	private InputStream in;

	/** 随机访问下载的文件 */
	private RandomAccessFile randomAccessFile;

	/** 持久化驱动器,用于保存下载任务的状态数据 */
	private TaskDriver driver = TaskDriver.getInstance(getContext());

	/**
	 * 获取下载控制器的状态
	 * 
	 * @param state
	 * @return
	 */
	public static String getStateString(int state)
	{
		// Any state without a case, DELETED included, yields the empty string.
		String string = "";
		switch (state)
		{
		case IDLE:
			string = "闲置";
			break;
		case INITIALIZED:
			string = "已初始化";
			break;
		case PREPARING:
			string = "正准备";
			break;
		case PREPARED:
			string = "已准备";
			break;
		case STARTED:
			string = "已开始";
			break;
		case PAUSED:
			string = "已暂停";
			break;
		case STOPPED:
			string = "已停止";
			break;
		case SUCCESS:
			string = "成功";
			break;
		case ERROR:
			string = "出错";
			break;
		}
		return string;
	}

	/**
	 * 设置下载数据源
	 * 
	 * @param dataSource
	 */
	public void setDataSource(Task dataSource)
	{
		// A data source is accepted only from IDLE, that is, on a new controller or after reset();
		// any other state throws.
		if (currentStatus != IDLE)
		{
			throw new IllegalStateException();
		}
		this.dataSource = dataSource;
		// reset() lets go of the driver, so a reused controller takes it again here.
		driver = TaskDriver.getInstance(getContext());
		currentStatus = INITIALIZED;
	}

	/**
	 * 初始化下载进程 如： 创建下载目录、文件 创建好后合并为一个完整文件路径 创建好随机访问文件
	 */
	public void prepare()
	{
		// STOPPED is accepted here so that a stopped download can be reopened and resumed.
		if (currentStatus != INITIALIZED && currentStatus != STOPPED)
		{
			throw new IllegalStateException();
		}

		downloadingFile = new File(dataSource.getCatalog(), dataSource
				.getFileName());
		try
		{
			if (!downloadingFile.exists())
			{
				File catalog = downloadingFile.getParentFile();
				if (!catalog.exists())
				{
					catalog.mkdirs();
				}
				downloadingFile.createNewFile();
			}

			// The existing file length is the resume offset: with 4096 bytes on disk, the file is
			// seeked to 4096 and the request asks for "bytes=4096-".
			Long len = downloadingFile.length();
			randomAccessFile = new RandomAccessFile(downloadingFile, "rw");
			randomAccessFile.seek(len);

			URLConnection connection = new URL(dataSource.getUrl())
					.openConnection();
			connection.setRequestProperty("RANGE", "bytes=" + len + "-");
			connection.connect();

			// The total is the resume offset plus the remaining content length, for example 4096 +
			// 6000 = 10096. It is set again below from finishedSize, and that later value is the
			// one kept.
			dataSource.setTotalSize(len
					+ connection.getContentLength());
			in = connection.getInputStream();
			currentStatus = PREPARED;
			dataSource.setTotalSize(dataSource.getFinishedSize()
					+ connection.getContentLength());
			this.notifyView(DownTaskView.PROGRESS_CHANGE);
		}
		catch (Exception e)
		{
			// On any failure, both streams are closed and the scheduler is told before the view.
			IOUtils.closeQuite(in);
			IOUtils.closeQuite(randomAccessFile);
			currentStatus = ERROR;
			notifySchedule(ControlScheduler.ERROR);
			this.notifyView(DownTaskView.ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * 下载
	 */
	public void run()
	{
		if (currentStatus == STARTED)
		{// 正在下载
			return;
		}

		// A first run prepares itself. A STOPPED controller must get prepare() before run(), or
		// the check below turns it into ERROR without sending any message.
		if (currentStatus == INITIALIZED)
		{
			prepare();
		}
		if (currentStatus != PREPARED && currentStatus != PAUSED)
		{
			currentStatus = ERROR;
			return;
		}

		currentStatus = STARTED;
		byte[] buffer = new byte[1024];
		try
		{
			int length = 0;
			long count = 0;
			// read returns -1 at end of stream, which ends the loop; each block is written at the
			// current file position.
			while ((length = this.in.read(buffer, 0, 1024)) > 0)
			{// 没有下载完
				randomAccessFile.write(buffer, 0, length);
				dataSource.setFinishedSize(dataSource.getFinishedSize()
						+ length);
				// Clearing the lock after each block lets the next pause, stop or delete call
				// through once the loop has reached the request before it.
				synchronized (this)
				{
					if (controllerLock)
					{
						controllerLock = false;
					}
				}
				// Pausing leaves the stream and the file open, so a later run() from PAUSED
				// continues on the same connection.
				if (currentStatus == PAUSED)
				{
					notifySchedule(ControlScheduler.PAUSED);
					this.notifyView(DownTaskView.PAUSED);
					return;
				}
				else if (currentStatus == STOPPED)
				{
					// Progress is saved so that a later prepare() can resume from the file length,
					// on a new stream and file of its own.
					driver.update(dataSource);
					IOUtils.closeQuite(randomAccessFile);
					IOUtils.closeQuite(in);
					notifySchedule(ControlScheduler.STOPPED);
					return;
				}
				else if (currentStatus == ERROR)
				{
					notifySchedule(ControlScheduler.ERROR);
					this.notifyView(DownTaskView.ERROR);
					return;
				}
				else if (currentStatus == DELETED)
				{
					// Removes the stored row and the task's whole catalog directory, which also
					// holds the partial file.
					TaskDriver.getInstance(getContext()).deleteById(
							dataSource.getId());
					try
					{
						IOUtils
								.deleteFile(new File(dataSource.getCatalog()));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					notifySchedule(ControlScheduler.DELETED);
					return;
				}
				// With count starting at 0, the view is updated after blocks 1, 2, 11, 21 and so
				// on, which is about every 10 KB.
				if (count == 1 || count % 10 == 0)
				{
					notifyView(DownTaskView.PROGRESS_CHANGE);
				}
				count++;
			}
			// 对任务控制器加锁,保证任务控制器等文件操作在各个线程中安全传输
			synchronized (this)
			{
				// Once the stream has ended, the lock stays set, so pause, stop and delete do
				// nothing during the unzip and the finishing steps.
				controllerLock = true;
			}
			notifyView(DownTaskView.UNZIPING);
			// An archive that can't be unpacked ends in the error branch below.
			unZip();
			currentStatus = SUCCESS;
			// Stores the FINISHED status and records it in the shared query map, so id lookups see
			// the task as finished.
			dataSource.setStatus(Task.FINISHED);
			this.driver.update(dataSource);
			App.taskQueryView.add(dataSource.getId(),
					TaskQueryView.DownloadStatus.FINISHED);
			notifySchedule(ControlScheduler.SUCCESS);
			notifyView(DownTaskView.FINISHED);

			// The notifications must be sent before this call, because reset() clears both
			// handlers.
			reset();
		}
		catch (IOException e)
		{
			// An IOException from read, write or unZip ends the task in ERROR.
			IOUtils.closeQuite(randomAccessFile);
			IOUtils.closeQuite(in);
			currentStatus = ERROR;
			notifySchedule(ControlScheduler.ERROR);
			this.notifyView(DownTaskView.ERROR);
			e.printStackTrace();
		}
	}

	/**
	 * 暂停下载
	 */
	public void pause()
	{
		// While the lock is held, a later request is ignored until the copy loop clears the lock.
		synchronized (this)
		{
			if (controllerLock)
			{
				return;
			}
			controllerLock = true;
		}
		// Pausing is valid only while downloading or already paused; any other state becomes
		// ERROR.
		if (currentStatus == STARTED || currentStatus == PAUSED)
		{
			currentStatus = PAUSED;// 自由设置状态

		}
		else
		{
			currentStatus = ERROR;
		}
	}

	/**
	 * 停止下载
	 */
	public void stop()
	{
		synchronized (this)
		{
			if (controllerLock)
			{
				return;
			}
			controllerLock = true;
		}
		// Stopping before any stream exists, or after an error, leaves ERROR; otherwise the status
		// is STOPPED and progress is saved.
		if (currentStatus == IDLE || currentStatus == INITIALIZED
				|| currentStatus == ERROR)
		{
			currentStatus = ERROR;
		}
		else
		{
			currentStatus = STOPPED;// 自由设置状态
			driver.update(dataSource);
		}
	}

	/**
	 * 删除下载过的文件
	 */
	public void delete()
	{
		synchronized (this)
		{
			if (controllerLock)
			{
				return;
			}
			controllerLock = true;
		}
		// While STARTED, only the status is marked and the copy loop does the cleanup. Otherwise
		// no loop is running, so the cleanup happens here and the lock is released directly.
		if (currentStatus == STARTED)
		{
			currentStatus = DELETED;// 自由设置状态
		}
		else
		{
			IOUtils.closeQuite(randomAccessFile);
			IOUtils.closeQuite(in);
			try
			{
				TaskDriver.getInstance(getContext()).deleteById(
						dataSource.getId());
				IOUtils.deleteFile(new File(dataSource.getCatalog()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			synchronized (this)
			{
				controllerLock = false;
			}
			currentStatus = DELETED;// 自由设置状态
		}
	}

	/**
	 * 重置当前下载控制器,恢复至IDLE
	 */
	public void reset()
	{
		// Returns the controller to IDLE so that setDataSource accepts it again. Any later notify
		// calls send nothing because the handlers are cleared. dataSource is kept.
		currentStatus = IDLE;
		viewHandler = null;
		scheduleHandler = null;
		context = null;
		downloadingFile = null;
		this.driver = null;
		IOUtils.closeQuite(randomAccessFile);
		IOUtils.closeQuite(in);
		randomAccessFile = null;
		in = null;
	}

	/**
	 * 当状态发生改变时通知视图进行修改
	 * 
	 * @param state
	 */
	public void notifyView(int state)
	{
		// Does nothing when no view handler is set; what carries a DownTaskView code.
		if (viewHandler != null)
		{
			Message message = new Message();
			message.what = state;
			viewHandler.sendMessage(message);
		}
	}

	/**
	 * 通知任务调度做下一步处理
	 */
	public void notifySchedule(int state)
	{
		// The what code is one of ControlScheduler's, whose values differ from currentStatus's.
		// obj is always this controller.
		if (scheduleHandler != null)
		{
			Message message = new Message();
			message.what = state;
			message.obj = this;
			scheduleHandler.sendMessage(message);
		}
	}

	/**
	 * 解压缩下载过的文件
	 */
	private void unZip() throws IOException
	{
		// The archive is extracted into the task's catalog. The zip is deleted in finally whether
		// or not extraction worked, so a new prepare() starts again from length 0.
		try
		{
			ZipUtils.upZipFile(downloadingFile, dataSource.getCatalog());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (downloadingFile.exists())
			{
				downloadingFile.delete();
			}
		}
	}

	public Task getDataSource()
	{
		return dataSource;
	}

	public Handler getViewHandler()
	{
		return viewHandler;
	}

	public void setViewHandler(Handler viewHandler)
	{
		this.viewHandler = viewHandler;
	}

	public Handler getScheduleHandler()
	{
		return scheduleHandler;
	}

	public void setScheduleHandler(Handler scheduleHandler)
	{
		this.scheduleHandler = scheduleHandler;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

}
