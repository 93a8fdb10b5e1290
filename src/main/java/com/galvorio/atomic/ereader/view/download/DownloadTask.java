/*
 * Downloads one issue's zip archive resumably, fetches its cover, then unpacks the archive into
 * the issue's catalog. The constructor derives every path from DownloadManager's helpers. run()
 * checks the state and calls prepare(), which reopens the temp file at its current length and
 * requests the remaining bytes; run() then copies the stream in 4 KiB chunks, renames the temp
 * file to .zip, writes the task to its .obj file and unzips. pause(), stop() and cancel() change
 * the volatile state or isStop, which the copy loop reads after each chunk. Progress and state
 * changes go out as Handler messages whose what is a DownloadManager code.
 */
package com.galvorio.atomic.ereader.view.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galvorio.atomic.ereader.util.IOUtils;
import com.galvorio.atomic.ereader.util.URLUtils;
import com.galvorio.atomic.ereader.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

public class DownloadTask implements Serializable, Runnable {
	private static final long serialVersionUID = -4929482600976589308L;
	private static final String TAG="DownloadTask";
	private String name;  //报刊名称
	private String issueDate;  //期数
	private String contentType;// 报刊类型
	private String numID;// 报刊Id
	private String sourceURL; // 下载地址
	private String downloadCatalog; // 下载本地保存文件夹
	private String downloadingFileName; // 下载中临时文件的文件名
	private String downloadedFileName; // 下载完成后的文件名
	private String serializeFileSaveCatalog; // 任务序列化文件目录
	private String serializeFileName; // 任务序列化文件的文件名
	/**
	 * Starts at 0, which matches no state constant, so a new task must be given
	 * TASK_FLAG_PREPARING, directly or through stop(), before run() accepts it.
	 */
	private volatile int currentTaskState; // 当前任务状态
	/**
	 * Set by prepare() to the response's content length plus the bytes already on disk.
	 */
	private long totalSize; // 文件总大小
	private long finishedSize; // 已经完成下载的大小
	private String createTime; // 任务创建时间
	private String alterTime;   //任务修改时间
	private String coverURL;    //报刊封面图片网络地址
	
	/**
	 * The file, the streams and the handler are transient, so a task read back from its .obj file
	 * has none of them; it needs prepare() and a handler set again.
	 */
	private  transient File downloadingFile; // 下载中文件
	private transient InputStream netStream;
	private transient RandomAccessFile randomAccessFile;
	private volatile boolean isStop = false;
	private boolean isPrepared = false;
	private transient Handler handler;

	
	
	
	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public DownloadTask() {
	}

	/**
	 * Throws, through the DownloadManager helpers, on an unknown type, an empty numID or an empty
	 * URL. The state stays 0, and both sizes stay 0 until prepare().
	 */
	public DownloadTask(String name,String sourceURL, String contentType, String numID,String coverURL) {
		this.name=name;
		this.sourceURL = sourceURL;
		this.contentType = contentType;
		this.numID = numID;
		this.coverURL=coverURL;
		this.downloadCatalog = DownloadManager.getDownloadFileSaveCatalog(contentType, numID);
		this.downloadingFileName = DownloadManager.getDownloadingFileName(sourceURL);
		this.downloadedFileName=DownloadManager.getDownloadedFileName(sourceURL);
		this.serializeFileSaveCatalog = DownloadManager.getSerializeFileSaveCatalog(contentType, numID) ;
		this.serializeFileName = DownloadManager.getSerializeFileName(sourceURL);
		this.totalSize = 0;
		this.finishedSize = 0;
		this.createTime = new Date(System.currentTimeMillis()).toLocaleString();
		this.alterTime = this.createTime;
	}

	@Override
	public void run() {
		// Only a task that is preparing or paused may run; WAIT, RUNING, every end state and the
		// unset 0 all throw.
		if (currentTaskState != DownloadManager.TASK_FLAG_PREPARING
				&& currentTaskState != DownloadManager.TASK_FLAG_PAUSE) {
			Log.i(TAG, "任务状态不正确:"+DownloadManager.getStateString(currentTaskState)+"不能运行！");
			throw new RuntimeException();
		}
		// A paused task keeps isPrepared and its open stream, so resuming continues on the same
		// connection; a stopped or restored task reconnects here.
		if (!isPrepared) {
			prepare();
		}
		// A failed prepare() has reported its error; the temp file stays for the next attempt.
		if (!isPrepared) {
			return;
		}
		currentTaskState = DownloadManager.TASK_FLAG_RUNING;
		try {
			byte[] bytes = new byte[4 * 1024];
			int len = 0;
			int count = 1;
			// 下载封面文件
			File coverCatalog=new File(DownloadManager.getCoverFileSaveCatalog(this.contentType, this.numID));
			// The cover is fetched only when cover.jpg is absent, so a cover already in the shared
			// catalog is reused.
			if(!coverCatalog.exists()){
				coverCatalog.mkdirs();
			}
			File coverFile=new File(coverCatalog,DownloadManager.COVER_IMAGE_FILE_NAME);
			if(!coverFile.exists()){
				coverFile.createNewFile();
				URLUtils.loadDataToFile(coverFile, this.coverURL);
			}
			
			// The state is checked once per 4 KiB chunk, so a pause() or cancel() call takes
			// effect after at most one more read. The loop then returns without renaming or
			// unzipping. A pause keeps the chunk just read and the open stream, from which a
			// resumed run goes on.
			while ((len = netStream.read(bytes, 0, bytes.length)) > 0) {
				switch (currentTaskState) {
					case DownloadManager.TASK_FLAG_PAUSE:
						randomAccessFile.write(bytes, 0, len);
						finishedSize += len;
						return;
					case DownloadManager.TASK_RESULT_CANCLE:
						IOUtils.closeQuite(randomAccessFile);
						IOUtils.closeQuite(netStream);
						return;
					default:
						// stop() on a running task sets isStop and moves the state to PREPARING,
						// which reaches the else branch: the streams close, and the temp file
						// keeps everything written so far.
						if (!isStop) {
							randomAccessFile.write(bytes, 0, len);
							finishedSize += len;
							count++;
							// count starts at 1 and rises after each write, so the first message
							// follows chunk 39 and later ones every 40 chunks, about every 160
							// KiB. Example: 409600 of 1000000 bytes gives 40.96, sent as the
							// string "40.9".
							if (count % 40 == 0 ) {
								if(null!=handler){
									Message msg=new Message();
									msg.what=DownloadManager.TASK_FLAG_RUNING;
									Float floatValue = (float) finishedSize
											/ (float) totalSize * 100;
									Log.i(TAG,"已下载:"+floatValue);
									msg.obj= getValidDigit(floatValue,1);
									handler.sendMessage(msg);
								}
							}
						} else {
							IOUtils.closeQuite(randomAccessFile);
							IOUtils.closeQuite(netStream);
							return;
						}
				}
			}
			//--------------unZip start-----------------//
			if (null != handler) {
				Message msg = new Message();
				// Sent before the rename and the unzip; TASK_RESULT_SUCCESS follows only if both
				// finish without throwing.
				msg.what = DownloadManager.TASK_FLAG_UNZIP;
				handler.sendMessage(msg);
			}
			
			//将.temp文件重命名为.zip
			File downloadedFile=new File(downloadCatalog,downloadedFileName);
			// A failed rename throws into the catch below, which deletes the temp file, so the
			// next attempt starts from byte zero.
			if(!downloadingFile.renameTo(downloadedFile)){
				Log.i(TAG, "重命名文件失败！");
				throw new Exception();
			}
			// Set before the object is written, so the saved copy records success, and before
			// unZip(), which refuses any other state.
			currentTaskState = DownloadManager.TASK_RESULT_SUCCESS;
			// //序列化对象
			IOUtils.writeObject(this, this.serializeFileSaveCatalog+"/"+ this.serializeFileName);
			
			randomAccessFile.close();
			netStream.close();
           
			//解压下载文件
			unZip(this);
			
			if (null != handler) {
				Message msg = new Message();
				msg.what = DownloadManager.TASK_RESULT_SUCCESS;
				handler.sendMessage(msg);
			}
			
			
		} catch (Exception e) {
			// Any failure, an unzip error included, removes the temp, zip and .obj files but keeps
			// the cover, and replaces SUCCESS with ERROR, so the handler receives
			// TASK_RESULT_ERROR instead.
			Log.i(TAG,"下载出错！");
			IOUtils.closeQuite(randomAccessFile);
			IOUtils.closeQuite(netStream);
			deleteDownloadingFile();
			deleteSerializeFile();
			//清除下载的没解压的zip文件
			deleteDownloadedFile();
			e.printStackTrace();
			currentTaskState = DownloadManager.TASK_RESULT_ERROR;
			if (null != handler) {
				Message msg = new Message();
				msg.what = DownloadManager.TASK_RESULT_ERROR;
				handler.sendMessage(msg);
			}
		}
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * Resumes from the temp file's length. With 300000 bytes on disk it seeks to 300000, sends
	 * "RANGE: bytes=300000-", sets finishedSize to 300000 and sets totalSize to the returned
	 * length plus 300000; a new or empty temp file starts at 0. The new total goes to the handler
	 * as TASK_RESET_TOTALSIZE with a Long. On failure it closes whatever it opened and sets ERROR
	 * without setting isPrepared.
	 */
	public void prepare() {
		try {
			URL url = null;
			File file = new File(this.downloadCatalog);
			if (!file.exists()) {
				file.mkdirs();
			}
			this.downloadingFile = new File(this.downloadCatalog,
					this.downloadingFileName);
			if (!this.downloadingFile.exists()) {
				this.downloadingFile.createNewFile();
			}
			long startIndex = this.downloadingFile.length();
			this.randomAccessFile = new RandomAccessFile(this.downloadingFile,
					"rw");
			this.randomAccessFile.seek(startIndex);

			url = new URL(this.sourceURL);
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("RANGE", "bytes=" + startIndex + "-");
			conn.connect();
			this.netStream = conn.getInputStream();
			
			this.finishedSize = startIndex;
			this.totalSize = conn.getContentLength() + startIndex;
			//发送消息同步totalSize
			if (null != this.handler) {
				Message msg=new Message();
				msg.what=DownloadManager.TASK_RESET_TOTALSIZE;
				msg.obj=this.totalSize;
				this.handler.sendMessage(msg);
			}
			this.isPrepared = true;
			// A task stop() halted runs again from here.
			this.isStop = false;
		} catch (Exception e) {
			Log.i(TAG, "准备出错！");
			try {
				if (null != this.randomAccessFile) {
					this.randomAccessFile.close();
				}
				if (null != this.netStream) {
					this.netStream.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			currentTaskState = DownloadManager.TASK_RESULT_ERROR;
			if (null != handler) {
				Message msg = new Message();
				msg.what = DownloadManager.TASK_RESULT_ERROR;
				handler.sendMessage(msg);
			}

		}
	}

	public String getAlterTime() {
		return alterTime;
	}

	public void setAlterTime(String alterTime) {
		this.alterTime = alterTime;
	}

	/**
	 * Acts only on a running task and does nothing otherwise; on seeing PAUSE, the copy loop
	 * writes the chunk it holds and returns with the stream still open.
	 */
	public void pause() {
		if (currentTaskState == DownloadManager.TASK_FLAG_RUNING) {
			currentTaskState = DownloadManager.TASK_FLAG_PAUSE;
			if (null != this.handler) {
				Message msg = new Message();
				msg.what = this.currentTaskState;
				handler.sendMessage(msg);
			}
			Log.i(TAG,"已经暂停！");
		}
	}

	/**
	 * Saves the task for a later run. A waiting, preparing or prepared task becomes PREPARING, a
	 * running one also gets isStop, and a paused one stays PAUSE, so the saved state passes
	 * run()'s check. A finished, cancelled, failed or unset task throws. isPrepared is cleared
	 * before writing so that a restored task reopens its streams.
	 */
	public void stop() {
		switch (currentTaskState) {
			case DownloadManager.TASK_FLAG_WAIT:
			case DownloadManager.TASK_FLAG_PREPARING:
			case DownloadManager.TASK_FLAG_PREPAREED:
				currentTaskState=DownloadManager.TASK_FLAG_PREPARING;
				break;
			case DownloadManager.TASK_FLAG_RUNING:
				this.isStop = true;
				currentTaskState=DownloadManager.TASK_FLAG_PREPARING;
				break;
			case DownloadManager.TASK_FLAG_PAUSE:
				break;
			default:
				Log.i(TAG,"保存任务出错！当前任务状态为:"+DownloadManager.getStateString(currentTaskState));
				throw new RuntimeException();
		}
		this.isPrepared = false;
		// /写文件对象
		File file=new File(this.serializeFileSaveCatalog);
		if(!file.exists()){
			file.mkdirs();
		}
		IOUtils.writeObject(this,this.serializeFileSaveCatalog+"/"+ this.serializeFileName);
		Log.i(TAG, "已经保存！");
	}

	/**
	 * Deletes every file of the task, the shared cover included; a running loop sees CANCLE on its
	 * next chunk and closes its streams without writing that chunk.
	 */
	public void cancel() {
		currentTaskState = DownloadManager.TASK_RESULT_CANCLE;
		deleteDownloadingFile();
		deleteSerializeFile();
		deleteDownloadedFile();
		deleteCoverFile();
		Log.i(TAG, "已经取消任务！");
		if (null != handler) {
			Message msg = new Message();
			msg.what = this.currentTaskState;
			handler.sendMessage(msg);
		}
	}

	private void deleteDownloadingFile() {
		File downloadingFile = new File(this.downloadCatalog,this.downloadingFileName);
		if (downloadingFile.exists()) {
			downloadingFile.delete();
		}
	}
	private void deleteDownloadedFile() {
		File downloadedFile = new File(this.downloadCatalog,this.downloadedFileName);
		if (downloadedFile.exists()) {
			downloadedFile.delete();
		}
	}

	private void deleteSerializeFile() {
		File serializeFile = new File(this.serializeFileSaveCatalog,this.serializeFileName);
		if (serializeFile.exists()) {
			serializeFile.delete();
		}
	}
	
	private void deleteCoverFile() {
		// The catalog ends with "/", so plain concatenation gives the same path as the cover file
		// in run().
		File coverImageFile = new File(DownloadManager.getCoverFileSaveCatalog(this.getContentType(), this.getNumID())
				+DownloadManager.COVER_IMAGE_FILE_NAME);
		if (coverImageFile.exists()) {
			coverImageFile.delete();
		}
	}

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setNumID(String numID) {
		this.numID = numID;
	}

	public void setDownloadCatalog(String downloadCatalog) {
		this.downloadCatalog = downloadCatalog;
	}

	public void setDownloadingFileName(String downloadingFileName) {
		this.downloadingFileName = downloadingFileName;
	}

	public void setDownloadedFileName(String downloadedFileName){
		this.downloadedFileName=downloadedFileName;
	}

	public void setSerializeFileSaveCatalog(String serializeFileSaveCatalog) {
		this.serializeFileSaveCatalog = serializeFileSaveCatalog;
	}

	public void setSerializeFileName(String serializeFileName) {
		this.serializeFileName = serializeFileName;
	}

	public void setCurrentTaskState(int currentTaskState) {
		this.currentTaskState = currentTaskState;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setFinishedSize(long finishedSize) {
		this.finishedSize = finishedSize;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setDownloadingFile(File downloadingFile) {
		this.downloadingFile = downloadingFile;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public String getContentType() {
		return contentType;
	}

	public String getNumID() {
		return numID;
	}

	public String getDownloadCatalog() {
		return downloadCatalog;
	}

	public String getDownloadingFileName() {
		return downloadingFileName;
	}
	public String getDownloadedFileName(){
		return downloadedFileName;
	}

	public String getSerializeFileSaveCatalog() {
		return serializeFileSaveCatalog;
	}

	public String getSerializeFileName() {
		return serializeFileName;
	}

	public int getCurrentTaskState() {
		return currentTaskState;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getFinishedSize() {
		return finishedSize;
	}

	public String getCreateTime() {
		return createTime;
	}

	public File getDownloadingFile() {
		return downloadingFile;
	}
	

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	

	public String getCoverURL() {
		return coverURL;
	}

	public void setCoverURL(String coverURL) {
		this.coverURL = coverURL;
	}
	/*保留小数点以后几位*/
	public static String getValidDigit(Float value,int number){
		// Truncates rather than rounds: "%f" prints six decimals, so 40.96 becomes "40.960000",
		// and keeping one digit after the dot gives "40.9". Locale.US keeps the separator a dot so
		// that lastIndexOf finds it; a number above 6 runs past the end of the string and throws.
		String valueStr=String.format(Locale.US, "%f", value);
		return valueStr.substring(0, valueStr.lastIndexOf(".")+number+1);
	}
	
	 /**
     * 解压下载完成的文件
     * @param downloadTask
     */
    private void unZip(DownloadTask downloadTask){
    	// Runs only after run() marks success. A missing zip is taken as already extracted and
    	// skipped; otherwise the archive is unpacked into the download catalog and then deleted.
    	if(DownloadManager.TASK_RESULT_SUCCESS!=downloadTask.getCurrentTaskState()){
    		Log.i(TAG, "下载未完成，无法解压！当前任务状态为："+downloadTask.getCurrentTaskState());
    		throw new RuntimeException();
    	}
    	File file=new File(downloadTask.getDownloadCatalog(),downloadTask.getDownloadedFileName());
    	if(!file.exists()){
    		Log.i(TAG, "下载文件已经解压！");
    	}else {
    		try {
				ZipUtils.unZipStream(new FileInputStream(file), downloadTask.getDownloadCatalog());
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
				// run() reports the error instead of success.
				throw new RuntimeException(e);
			}
    	}
    }
    

}
