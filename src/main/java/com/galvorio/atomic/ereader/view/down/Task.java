/*
 * A mutable bean for one download. It keeps identity and display fields, the target fileName,
 * progress as finishedSize and totalSize, a status flag and two time strings. Every field has a
 * plain getter and setter with no checks, so callers keep the values consistent.
 */
package com.galvorio.atomic.ereader.view.down;

/**
 * A download task, as TaskDriver keeps it in the download_task table. autoStart is not stored.
 */
public class Task {

	/**
	 * status holds one of these two values; a new Task starts at UNFINISHED.
	 */
	public static final int FINISHED = 1;
	public static final int UNFINISHED = 0;

	private String name;
	private String contentType;
	private String id;
	private String url;
	private String coverUrl;
	private String issueDate;
	private String catalog;
	private String fileName;
	/**
	 * setStatus accepts any int, so nothing here rejects a value other than FINISHED or
	 * UNFINISHED.
	 */
	private int status = UNFINISHED;
	/**
	 * Both sizes start at 0, so a progress ratio built from them has to handle a totalSize of 0.
	 */
	private long totalSize;
	private long finishedSize;
	/**
	 * The times are kept as strings; nothing here parses or compares them.
	 */
	private String createTime;
	private String alterTime;
	/**
	 * A new Task has false here until setAutoStart is called.
	 */
	private boolean autoStart;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getFinishedSize() {
		return finishedSize;
	}

	public void setFinishedSize(long finishedSize) {
		this.finishedSize = finishedSize;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getAlterTime() {
		return alterTime;
	}

	public void setAlterTime(String alterTime) {
		this.alterTime = alterTime;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
}
