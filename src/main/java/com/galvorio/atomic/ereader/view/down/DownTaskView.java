/*
 * Shows one download as a list row: cover, name, issue date, size, percent and progress bar, with
 * a play/pause button and a delete button. setDataSource fills the row from a Task, then builds or
 * reuses a TaskController and gives it a ViewHandler, through which the download reports progress,
 * finish, error, pause and unzipping. The play button toggles between starting through
 * ControlScheduler and pausing, and pausedLock blocks it from a pause click until the PAUSED or
 * ERROR message. Confirming a delete, finishing and failing each remove the row from parentView
 * and delete the task's records on App.poolExecutor.
 */
package com.galvorio.atomic.ereader.view.down;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.ImageUtils;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.view.asyncimage.StubImageView;
import com.galvorio.atomic.ereader.view.download.DownloadManager;
import com.galvorio.atomic.ereader.view.download.DownloadTask;

import java.io.File;
import java.util.Locale;

public class DownTaskView extends LinearLayout {

    /**
     * Codes for ViewHandler. The same names carry other numbers in ControlScheduler; for example,
     * ERROR is 3 here and 8 there.
     */
    public static int PROGRESS_CHANGE = 1;
    public static int FINISHED = 2;
    public static int ERROR = 3;
    public static int PAUSED = 4;
    public static int UNZIPING = 5;

    private String TAG = "DownTaskView";
    private LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    private Context context;
    private Activity activity;
    private Handler handler=null;
    /**
     * Set through setTaskController before setDataSource to reuse an existing controller;
     * otherwise setDataSource creates one.
     */
    private TaskController controller=null;

    //UI变量
    private StubImageView coverView;
    private ProgressBar progressBar;
    private TextView valueView;
    private ImageView play;
    private ImageView delete;
    private TextView nameView;
    private TextView issueDate;//新增发行日期
    private TextView fileSize;//新增文件大小
    private TextView issueDateLabel;
    private TextView fileSizeLabel;
    
    private Task dataSource;
    private TaskDriver driver;
    private LinearLayout parentView;

    /**
     * Starts true, so the first play click takes the start branch.
     */
    private Boolean paused=true; // 暂停线程状态
    /**
     * True from a pause click until PAUSED or ERROR arrives, and from FINISHED on. While it is
     * true, play clicks are logged and ignored.
     */
    private Boolean pausedLock=false; // 控制暂停得延时锁
    /**
     * Set when the delete click paused a running download, so that dismissing or cancelling the
     * dialog resumes it.
     */
    private boolean autoReset = false; // 用来在点取消按钮后自动恢复执行任务的状态
    public void setTaskController(TaskController controller){
        this.controller=controller;
    }
    /**
     * The delete dialog needs activity, and the confirm, FINISHED and ERROR paths need parentView;
     * only this constructor sets them.
     */
    public DownTaskView(Activity activity,Context context, LinearLayout parentView) {
        super(context);
        this.context=context;
        this.parentView=parentView;
        this.activity=activity;
        init();
    }
    public DownTaskView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    /**
     * Given a parentView, the view appends itself as its last child.
     */
    public void init(){
        // Used by the ERROR path to delete the task's record by id.
        driver=TaskDriver.getInstance(context);

        // attachToRoot is true, so the row layout becomes a child of this view and the
        // findViewById calls below find its widgets.
        LayoutInflater.from(context).inflate(R.layout.download_item,this,true);

        coverView=(StubImageView)findViewById(R.id.download_item_cover);
        progressBar=(ProgressBar)findViewById(R.id.download_item_progress);
        valueView=(TextView)findViewById(R.id.download_item_value);
        nameView=(TextView)findViewById(R.id.download_item_name);
        play=(ImageView)findViewById(R.id.page_download_pause);
        
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is checked first, so a second click cannot restart a download before
                // the controller has confirmed the pause.
                synchronized(pausedLock) {
                    if (pausedLock) {
                        Log.i("View", "暂停操作尚未完成，请等待！");
                        return;
                    }
                }
                if(paused){
                    //点播放的时候检查网络连接 如果没有网络,提示连接网络
                    if(NetworkUtils.isNetworkAvailable(context)){
                        paused=false;
                        play.setImageResource(R.drawable.page_download_pause);
                        // start may only put the controller in the waiting list when all slots are
                        // busy; the button shows the pause icon either way.
                        ControlScheduler.getInstance().start(controller);
                    } else {
                        Toast.makeText(context, "无法连接服务，请检查您的网络",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // Locks before pausing, so play clicks stay ignored until ViewHandler gets
                    // PAUSED or ERROR.
                    pausedLock=true;
                    paused=true;
                    play.setImageResource(R.drawable.page_download_play);
                    ControlScheduler.getInstance().pause(controller);
                }
            }
        });
        
        delete=(ImageView)findViewById(R.id.page_download_delete);
        delete.setClickable(true);
        // Hidden until setDataSource finds the download below 100%.
        delete.setVisibility(View.INVISIBLE);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running download is paused while the dialog is open, through the same click
                // path as the play button. autoReset records this so that dismissing the dialog
                // can resume it.
                createDownloadingConfirmDialog().show();
                //如果正在下载就先暂停下载
                if(!paused){
                    play.performClick();
                    autoReset = true;
                }
            }
        });
        
        issueDateLabel=(TextView)findViewById(R.id.page__download_issueDate_label);
        issueDate=(TextView)findViewById(R.id.tv_added_date);
        issueDate.setVisibility(View.VISIBLE);
        
        //文件大小
        fileSizeLabel=(TextView)findViewById(R.id.page__download_filesize_label);
        fileSize=(TextView)findViewById(R.id.page_download_file_size);
        fileSize.setVisibility(View.VISIBLE);
        
        // Appends the row as the last child, filling the parent's width and height.
        if (parentView != null) {
            parentView.addView(this, parentView.getChildCount(), layoutParams);
        }
    }
    
    /**
     * 使用task数据源加载相应的视图、控制器、事件、和进度
     * @param dataSource
     */
    public void setDataSource(Task dataSource){
        this.dataSource=dataSource;
        
        /*存储到本地的封面*/
        StringBuilder sb = new StringBuilder();
        // The local cover lives in the catalog for this content type and id, under the name
        // "cover.jpg".
        sb.append(DownloadManager.getCoverFileSaveCatalog(dataSource.getContentType(),
        		dataSource.getId())).append("cover.jpg");
        
        File coverImageFile = new File(sb.toString());
        if(coverImageFile.exists()){
        	//本地加载封面
        	coverView.setImageResource(R.drawable.img_default_paper);
        	coverView.setImageBitmap(ImageUtils.getNativeImage(coverImageFile.getAbsolutePath()));
        	Log.i(TAG,"加载本地封面！");
        }else{
            // The default image stays unless setRemoteURI gets a URI beginning with "http" and the
            // remote cover loads.
            coverView.setImageResource(R.drawable.img_default_paper);
            coverView.setRemoteURI(dataSource.getCoverUrl());
            coverView.loadImage();
        }
        
        nameView.setText(dataSource.getName());
        issueDate.setText(dataSource.getIssueDate());
        
        //判断下载的进度
        float value=((float)dataSource.getFinishedSize()/(float)dataSource.getTotalSize())*100;

        // Integer division truncates to whole megabytes; for example, 5,767,168 bytes shows "5M".
        // ViewHandler later shows one decimal.
        fileSize.setText(String.valueOf(dataSource.getTotalSize()/1024/1024)+"M");
        // A zero total would make the float division give NaN or infinity, so 0% is shown
        // directly.
        if (dataSource.getTotalSize() == 0) {
            valueView.setText("0%");
            progressBar.setProgress(0);
        }else{
            // Exactly 100 means the finished size equals the total. The row then shows the
            // unzipping state and hides both buttons, as the UNZIPING message does.
            if(value!=100){
                valueView.setText(DownloadTask.getValidDigit(value,1)+"%");
                progressBar.setProgress((int)value);
            }else{
                progressBar.setProgress(100);
                valueView.setText("安装中...");
                play.setVisibility(View.INVISIBLE);
                play.setClickable(false);
                delete.setVisibility(View.INVISIBLE);
                delete.setClickable(false);
            }
        }

        // Created once, on the thread calling setDataSource, and reused on later calls.
        if(handler==null){
            handler=new ViewHandler();
        }

        // A controller that is already set keeps its own data source; only a new controller gets
        // this task.
        if(controller==null){
            controller=new TaskController();
            controller.setDataSource(dataSource);
        }
        // Context and handler are set every time, so a reused controller reports to this row.
        controller.setContext(getContext());
        controller.setViewHandler(handler);
        // For a zero total the value is NaN or infinite, never 100, so the buttons are shown.
        if (value != 100){
        	play.setVisibility(View.VISIBLE);
        	delete.setVisibility(View.VISIBLE);
        }
        
        //检查下载状态,如果需要,开始下载
        if(dataSource.isAutoStart()){
            // The simulated click starts the download, since paused is still true. Play stays
            // unclickable until the first progress message enables it again; when the click
            // started nothing (no network), paused is still true and play stays clickable.
            play.performClick();
            play.setClickable(paused);
        }

    }

    public Dialog createDownloadingConfirmDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.msg_dialog_title);
        builder.setMessage("确认取消本期下载吗？");

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //如果本来没有暂停 会重置为暂停状态 如果有自动开始 会重新开始执行下载任务
                if (autoReset) {
                    play.performClick();
                    autoReset = false;
                }
            }
        });
        
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row disappears at once on the UI thread, while the scheduler and database
                // cleanup runs on the pool.
                parentView.removeView(DownTaskView.this);
                App.poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ControlScheduler.getInstance().delete(controller);
                        App.taskQueryView.delete(dataSource.getId());
                    }
                }); 
                dialog.dismiss();
            }
        });
        
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // A tap outside or the back key cancels the dialog as its 取消 button does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                if (autoReset) {
                    play.performClick();
                    autoReset = false;
                }
            }
        });
        return dialog;
    }

    /**
     * Handles messages on the thread that created it in setDataSource, and reads the sizes from
     * dataSource for each progress update.
     */
    private class ViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==PROGRESS_CHANGE){
                // Cuts the float's string one character after the dot, truncating to one decimal;
                // for example, 5,767,168 bytes gives "5.5M".
                String sizeString = String.valueOf((dataSource.getTotalSize()/(1024f*1024f)));
                fileSize.setText(sizeString.substring(0,sizeString.indexOf('.')+2)+"M");
                //判断是否下载大小为0
                if(dataSource.getTotalSize()!=0){
                    float value=((float)dataSource.getFinishedSize()/(float)dataSource.getTotalSize())*100;
                    progressBar.setProgress((int)value);
                    // Locale.US makes '.' the decimal separator, so indexOf finds it. The cut
                    // truncates rather than rounds; for example, 1 of 3 bytes gives 33.333336 and
                    // shows "33.3%".
                    String valueStr = String.format(Locale.US, "%f", value);
                    valueStr = valueStr.substring(0,valueStr.indexOf('.')+2);
                    valueView.setText(valueStr+"%");
                    // Re-enables play after an auto start made it unclickable.
                    play.setClickable(true);
                }
            }else if(msg.what==FINISHED){
                // The lock stays set, so play ignores clicks while the finished row is removed.
                synchronized(pausedLock) { // 下载完成后锁定暂停按钮
                    pausedLock = true;
                }

                notifyReceiver();
                parentView.removeView(DownTaskView.this);
                App.poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ControlScheduler.getInstance().delete(controller);//ControlScheduler类的delete方法将调用TaskController的delete方法
                        App.taskQueryView.delete(dataSource.getId());
                    }
                });
            }else if(msg.what==ERROR){ // 下载出错
                // Clears the lock. Unlike FINISHED, cleanup goes through the driver by id rather
                // than through ControlScheduler.
                synchronized(pausedLock) { // 使点击暂停按钮后回到可以点击的状态
                    pausedLock = false;
                }

                Log.i("DownTaskView",dataSource.getCoverUrl()+" is error");
                Toast.makeText(getContext(), "加载期刊内容失败",Toast.LENGTH_LONG).show();

                parentView.removeView(DownTaskView.this);
                App.poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        driver.deleteById(dataSource.getId());
                        App.taskQueryView.delete(dataSource.getId());
                    }
                });

            } else if (msg.what == PAUSED) {
                // Only releases the lock; the pause click has already set paused and the play
                // icon.
                synchronized(pausedLock) { // 使点击暂停按钮后回到可以点击的状态
                    pausedLock = false;
                }
                Log.i("View", "收到暂停通知，已暂停！");
            } else if (msg.what == UNZIPING) {
            	// Same unzipping state as setDataSource shows for a download at 100%.
            	progressBar.setProgress(100);
            	valueView.setText("安装中...");
            	play.setVisibility(View.INVISIBLE);
            	play.setClickable(false);
            	delete.setVisibility(View.INVISIBLE);
                delete.setClickable(false);
            } 
        }
    }
    
    /**
     * Broadcasts with InformInfoReceiver's action and an extra naming the finished title; nothing
     * is sent when context is null.
     */
    public void notifyReceiver() {
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(InformInfoReceiver.action);
            intent.putExtra(InformInfoReceiver.string_extra_name, "《" + dataSource.getName() + "》下载完成");
            context.sendBroadcast(intent);
        }
    }

    public Task getDataSource() {
        return dataSource;
    }

}
