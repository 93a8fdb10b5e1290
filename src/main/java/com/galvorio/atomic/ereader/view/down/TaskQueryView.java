/*
 * Keeps an in-memory map from task id to DownloadStatus in a ConcurrentHashMap, seeded from stored
 * tasks and later updated by callers such as TaskController on success. The queries compare the
 * stored value, and an id with no entry counts as not downloaded.
 */
package com.galvorio.atomic.ereader.view.down;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TaskQueryView
{

	/**
	 * 线程安全的HashMap
	 */
	private ConcurrentHashMap<String, DownloadStatus> maps  =  new ConcurrentHashMap<String, DownloadStatus>();
	
	
	
	/**
	 * 初始化已下载了和未下载的但下载失败文件的Map数据结构
	 */
	public TaskQueryView(Context context)
	{
		// getUnFinishedTask returns only rows whose status is Task.UNFINISHED, so the entries
		// seeded here are UNFINISHED.
		List<Task>  list = TaskDriver.getInstance(context).getUnFinishedTask();
		for(Task task : list)
		{
			if(task.getStatus() ==  Task.FINISHED)
				this.add(task.getId(), DownloadStatus.FINISHED);
			else if(task.getStatus() ==  Task.UNFINISHED)
				this.add(task.getId(), DownloadStatus.UNFINISHED);
		}
	}

	/**
	 * 将任务的下载状态加入到Map中，已存在的id会被覆盖
	 * 
	 * @param id
	 * @param status
	 */
	public void add(String id, DownloadStatus status)
	{
		// put replaces any earlier status for the same id.
		this.maps.put(id, status);
	}
	
	/**
	 * 删除某个
	 * @param id
	 */
	public void delete(String id)
	{
		this.maps.remove(id);
	}

	/**
	 * 查找任务的下载状态
	 * 
	 * @param id
	 * @return
	 */
	public DownloadStatus find(String id)
	{
		return this.maps.get(id);
	}

	/**
	 * 用户是否下载中...
	 * @param id
	 * @return
	 */
	public boolean isLoading(String id)
	{
		return  this.find(id) == DownloadStatus.UNFINISHED;
	}

	/**
	 * 用户是否下载完成
	 * @param id
	 * @return
	 */
	public boolean isFinished(String id)
	{
		return  this.find(id) == DownloadStatus.FINISHED;
	}
	
	/**
	 * 用户是否未下载
	 * @param id
	 * @return
	 */
	public boolean isUnDownload(String id)
	{
		// An id with no entry, whose lookup gives null, counts the same as UNDOWNLOAD.
		return  this.find(id) == DownloadStatus.UNDOWNLOAD || this.find(id) == null;
	}
	
	
	public static enum DownloadStatus
	{
		FINISHED,     //已下载
		UNFINISHED,   //下载中
		UNDOWNLOAD    //未下载
	}
}
