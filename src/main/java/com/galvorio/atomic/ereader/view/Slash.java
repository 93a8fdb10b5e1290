/*
 * Splash screen that opens DownloadManager, stores a TaskQueryView in App, then picks a path by
 * network state. When online it starts RegistetTask and after 2.5 s opens MainActivity. When
 * offline it shows, after 2.5 s, a dialog offering offline mode (Local) or exit. Navigation runs
 * through delayed mHandler messages, which onDestroy removes. RegistetTask sends a registration
 * GET and saves the accessId it built to the default SharedPreferences.
 */
package com.galvorio.atomic.ereader.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.config.App;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.RestClient;
import com.galvorio.atomic.ereader.view.down.TaskQueryView;
import com.galvorio.atomic.ereader.view.download.DownloadManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Slash extends BaseActivity {

    /**
     * These are message codes for mHandler. DIALOG_NETWORK_FAIL is the id passed to showDialog and
     * onCreateDialog, not a message.
     */
    private static final int SLASH_BEGIN = 0;
    private static final int SLASH_END = 1;
    private static final int NETWORK_FAIL = 2;
    private static final int DIALOG_NETWORK_FAIL = 3;
    private static final int NETWORK_FAIL_LOCAL = 4;

    TextView mSlash;

    /**
     * The Handler is built on the main thread with that thread's looper, so these cases run on the
     * UI thread. Returning false for unknown codes lets Handler's own handleMessage run.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            boolean result = true;

            switch (msg.what) {

                case SLASH_BEGIN:
                    break;

                case SLASH_END:
                    // finish() removes the splash so Back does not return to it.
                    startActivity(new Intent(Slash.this, MainActivity.class));
                    finish();
                    break;

                case NETWORK_FAIL:
                    // showDialog calls onCreateDialog with this id the first time it is shown.
                    showDialog(DIALOG_NETWORK_FAIL);
                    break;

                case NETWORK_FAIL_LOCAL:
                    startActivity(new Intent(Slash.this, Local.class));
                    finish();
                    break;

                default:
                    result = false;
                    break;
            }

            return result;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化下载管理器
        DownloadManager.getInstance().open();

        setContentView(R.layout.slash);

        mSlash = (TextView) findViewById(R.id.tv_slash);

        // Built with the application context, so it does not hold a reference to this activity.
        App.taskQueryView = new TaskQueryView(getApplicationContext());

        if (NetworkUtils.isNetworkAvailable(this)) {

            new RegistetTask().execute();
            // The timer is independent of RegistetTask, so MainActivity opens after 2.5 s whether
            // or not registration has finished.
            mHandler.sendEmptyMessageDelayed(SLASH_END, 2500);

        } else {

            mHandler.sendEmptyMessageDelayed(NETWORK_FAIL, 2500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before its 2.5 s are up opens neither MainActivity nor the dialog.
        mHandler.removeCallbacksAndMessages(null);
    }

    class RegistetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute. It is built before the network check,
         * so it is saved even when the request is skipped.
         */
        private String accessId;

        @Override
        protected Void doInBackground(Void... params) {

            String code = NetworkUtils.getIMeiString(Slash.this);
            // The id is the device code followed by a 14-digit yyyyMMddHHmmss timestamp.
            accessId = code + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

            // 联网失败
            if (!NetworkUtils.isNetworkAvailable(Slash.this)) {
                return null;
            }

            try {
                PackageManager packageManager = getPackageManager();

                // 获取当前应用的包信息
                PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);

                // versionName, not versionCode, is sent as "version".
                String currentVersionCode = packInfo.versionName;

                RestClient client = new RestClient("http://api.ereader.example:8080/EReaderWireless/regisiter");

                client.AddParam("model", "android1");
                client.AddParam("code", code);
                client.AddParam("channel", "0");
                client.AddParam("ip", NetworkUtils.getLocalIpAddress()); // 客户端IP地址
                client.AddParam("accessid", accessId); // 客户端标识
                client.AddParam("version", currentVersionCode); // app的版本

                client.Execute(RestClient.RequestMethod.GET);

            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();

            } catch (Exception e) {
                // Failures are only logged, and the response is not read. onPostExecute still
                // saves accessId.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // 保存accessId到配置中
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Slash.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("accessId", accessId);
            editor.commit();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_NETWORK_FAIL:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.slash_title)
                        .setMessage("无法连接服务，是否以离线模式打开应用？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Sent through mHandler, which opens Local and finishes the
                                // splash.
                                mHandler.sendEmptyMessage(NETWORK_FAIL_LOCAL);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                                // System.exit(0) ends the whole process, not just this activity.
                                System.exit(0);
                            }
                        }).show();
                break;

            default:
                // Other ids fall back to Activity's default.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
}
