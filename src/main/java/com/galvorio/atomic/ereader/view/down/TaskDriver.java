/*
 * Stores download tasks as rows of the download_task table in ereader.db, through one process-wide
 * instance created lazily with double-checked locking. Each public method locks on dbHelp, opens
 * the writable database, runs one insert, update, delete or query, and closes the helper before it
 * returns. Query results are mapped to Task objects by column name. A single lookup returns the
 * first matching row or null, and a list lookup returns an empty list when nothing matches.
 */
package com.galvorio.atomic.ereader.view.down;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务驱动器 功能说明:
 * 持久化下载任务的状态,如初始化、下载、暂停、停止、下载成功、下载出错、删除等状态数据
 */
public class TaskDriver implements Closeable
{
	/**
	 * volatile makes the instance built inside syncInit visible to threads that read it outside
	 * the lock.
	 */
	private static volatile TaskDriver driver = null;

	private DBHelp dbHelp;

	/**
	 * Only the context from the first call is used; contexts passed to later calls are ignored.
	 */
	public static TaskDriver getInstance(Context context)
	{
		if (driver == null)
		{
			syncInit(context);
		}
		return driver;
	}

	private static synchronized void syncInit(Context context)
	{
		// The second null check inside the lock stops two threads that both saw null from building
		// two instances.
		if (driver == null)
		{
			driver = new TaskDriver(context);
		}
	}

	private TaskDriver(Context context)
	{
		// The database name and version 1 go to the helper, which owns opening and closing the
		// database.
		dbHelp = new DBHelp(context, "ereader.db", null, 1);
	}

	/**
	 * 删除并重新添加下载任务
	 * 
	 * @param task
	 */
	public void deleteAndAdd(Task task)
	{
		// Replaces a row by deleting on id and then inserting; if no row had that id, the task is
		// simply added. Both steps happen under one lock, so no other call on this instance runs
		// between them.
		synchronized (dbHelp)
		{
			String id = task.getId();
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete("download_task", "id=?", new String[] { id });
			db.insert("download_task", null, convertToContentValues(task));
			dbHelp.close();
		}
	}

	/**
	 * 添加下载任务
	 * 
	 * @param task
	 */
	public void add(Task task)
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.insert("download_task", null, convertToContentValues(task));
			dbHelp.close();
		}
	}

	/**
	 * 修改下载任务状态
	 * 
	 * @param task
	 */
	public void update(Task task)
	{
		// Overwrites every mapped column of the row with the task's id; if no row matches, nothing
		// changes.
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.update("download_task", convertToContentValues(task), "id=?",
					new String[] { task.getId() });
			dbHelp.close();
		}
	}

	/**
	 * 按id删除下载任务
	 * 
	 * @param taskId
	 */
	public void deleteById(String taskId)
	{
		synchronized (dbHelp)
		{
			Log.i("TaskDriver", " delete id is " + taskId);
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete("download_task", "id=?", new String[] { taskId });
			dbHelp.close();
		}
	}

	/**
	 * 按下载地址删除下载任务
	 * 
	 * @param url
	 */
	public void deleteByUrl(String url)
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete("download_task", "url=?", new String[] { url });
			dbHelp.close();
		}
	}

	/**
	 * 按名称删除下载任务
	 * 
	 * @param name
	 */
	public void deleteByName(String name)
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			db.delete("download_task", "name=?", new String[] { name });
			dbHelp.close();
		}
	}

	/**
	 * 查询当前下载任务状态
	 * 
	 * @param id
	 * @return
	 */
	public Task findById(String id)
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// convertToTask closes both the cursor and the helper, so nothing is closed here.
			Cursor cursor = db.query("download_task", null, "id=?",
					new String[] { id }, null, null, null);
			return convertToTask(cursor);
		}
	}

	/**
	 * 按名称查询下载任务
	 * 
	 * @param name
	 * @return
	 */
	public Task findByName(String name)
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			Cursor cursor = db.query("download_task", null, "name=?",
					new String[] { name }, null, null, null);
			return convertToTask(cursor);
		}
	}

	/**
	 * 按下载地址查询下载任务
	 * 
	 * @param url
	 * @return
	 */
	public Task findByUrl(String url)
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			Cursor cursor = db.query("download_task", null, "url=?",
					new String[] { url }, null, null, null);
			return convertToTask(cursor);
		}
	}

	public List<Task> getAll()
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			Cursor cursor = db.query("download_task", null, null, null, null,
					null, null);
			return convertToTaskList(cursor);
		}
	}

	public List<Task> getUnFinishedTask()
	{
		synchronized (dbHelp)
		{
			SQLiteDatabase db = dbHelp.getWritableDatabase();
			// Status is compared as the string form of Task.UNFINISHED, so rows with any other
			// status are left out.
			Cursor cursor = db.query("download_task", null, "status=?",
					new String[] { String.valueOf(Task.UNFINISHED) }, null,
					null, null);
			return convertToTaskList(cursor);
		}
	}

	/**
	 * Keys must match the column names; the catalog is stored under "downloadcatalog" and the
	 * content type under "type".
	 */
	private ContentValues convertToContentValues(Task task)
	{
		ContentValues values = new ContentValues();
		values.put("url", task.getUrl());
		values.put("name", task.getName());
		values.put("id", task.getId());
		values.put("status", task.getStatus());
		values.put("coverUrl", task.getCoverUrl());
		values.put("issueDate", task.getIssueDate());
		values.put("totalSize", task.getTotalSize());
		values.put("downloadcatalog", task.getCatalog());
		values.put("fileName", task.getFileName());
		values.put("finishedSize", task.getFinishedSize());
		values.put("createTime", task.getCreateTime());
		values.put("alterTime", task.getAlterTime());
		values.put("type", task.getContentType());
		return values;
	}

	private Task convertToTask(Cursor cursor)
	{
		Task task = null;
		try
		{
			// Only the first row is mapped. The result is null if there is no row, and also if
			// mapping throws, because the exception is only printed.
			if (cursor.moveToFirst())
			{
				task = new Task();
				task.setTotalSize(cursor.getInt(cursor
						.getColumnIndex("totalSize")));
				task.setFinishedSize(cursor.getInt(cursor
						.getColumnIndex("finishedSize")));
				task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				task.setName(cursor.getString(cursor.getColumnIndex("name")));
				task.setId(cursor.getString(cursor.getColumnIndex("id")));
				task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				task.setCoverUrl(cursor.getString(cursor
						.getColumnIndex("coverUrl")));
				task.setIssueDate(cursor.getString(cursor
						.getColumnIndex("issueDate")));
				task.setCreateTime(cursor.getString(cursor
						.getColumnIndex("createTime")));
				task.setAlterTime(cursor.getString(cursor
						.getColumnIndex("alterTime")));
				task.setCatalog(cursor.getString(cursor
						.getColumnIndex("downloadcatalog")));
				task.setFileName(cursor.getString(cursor
						.getColumnIndex("fileName")));
				task.setContentType(cursor.getString(cursor
						.getColumnIndex("type")));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The cursor and the helper are closed on every path, including after an exception.
			cursor.close();
			dbHelp.close();
		}
		return task;
	}

	private List<Task> convertToTaskList(Cursor cursor)
	{
		List<Task> list = new ArrayList<Task>();
		try
		{
			// Moves from before the first row, one Task per row; if mapping throws, the tasks
			// mapped so far are returned.
			while (cursor.moveToNext())
			{
				Task task = new Task();
				task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				task.setName(cursor.getString(cursor.getColumnIndex("name")));
				task.setId(cursor.getString(cursor.getColumnIndex("id")));
				task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				task.setCoverUrl(cursor.getString(cursor
						.getColumnIndex("coverUrl")));
				task.setIssueDate(cursor.getString(cursor
						.getColumnIndex("issueDate")));
				task.setTotalSize(cursor.getInt(cursor
						.getColumnIndex("totalSize")));
				task.setFinishedSize(cursor.getInt(cursor
						.getColumnIndex("finishedSize")));
				task.setCreateTime(cursor.getString(cursor
						.getColumnIndex("createTime")));
				task.setAlterTime(cursor.getString(cursor
						.getColumnIndex("alterTime")));
				task.setCatalog(cursor.getString(cursor
						.getColumnIndex("downloadcatalog")));
				task.setFileName(cursor.getString(cursor
						.getColumnIndex("fileName")));
				task.setContentType(cursor.getString(cursor
						.getColumnIndex("type")));
				list.add(task);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			cursor.close();
			dbHelp.close();
		}

		return list;
	}

	public void close() throws IOException
	{
		// Closes the helper when it exists; each method already closes it after use.
		if (dbHelp != null)
		{
			dbHelp.close();
		}

	}

}
