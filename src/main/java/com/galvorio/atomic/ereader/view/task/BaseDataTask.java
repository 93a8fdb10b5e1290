/*
 * Base background task that builds a cancelable progress dialog and the default shared preferences
 * from the given context. It shows the dialog before the background work and dismisses it
 * afterwards, in both cases only when mShouldShowDialog is true. The background step itself does
 * nothing and returns null.
 */
package com.galvorio.atomic.ereader.view.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class BaseDataTask extends AsyncTask<String, HashMap<String, Object>, Void> {
    protected static final String DATA_TAG = "galvorio-TASK";

    protected Context mContext;
    protected ProgressDialog mPdLoading;
    protected SharedPreferences mPrefs;

    /**
     * Read in both onPreExecute and onPostExecute, so it has to be set before execute is called.
     */
    protected boolean mShouldShowDialog = true;

    public BaseDataTask(Context context) {
        mContext = context;
        mPdLoading = new ProgressDialog(mContext);
        mPdLoading.setCancelable(true);
        mPdLoading.setTitle("提示");
        mPdLoading.setMessage("正在加载");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mShouldShowDialog && !mPdLoading.isShowing()) {
            mPdLoading.show();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mShouldShowDialog && mPdLoading.isShowing()) {
            mPdLoading.dismiss();
        }
    }
}
