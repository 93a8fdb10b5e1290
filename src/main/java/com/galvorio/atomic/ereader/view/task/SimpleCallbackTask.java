/*
 * Loads a JSON list in the background and hands it to a UI callback. doInBackground expects url[0]
 * as the cache location and url[1] as the update-check address. When the network is available, it
 * asks JsonChecker whether the value stored under the mLocalTime preference key is out of date and
 * calls CacheManager.writeToDiskCache if it is. When offline, it needs an existing disk cache.
 * Subclasses pick the array out of the cached text and turn each element into a map, and each map
 * reaches mCache on the UI thread.
 */
package com.galvorio.atomic.ereader.view.task;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galvorio.atomic.ereader.domain.JsonChecker;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleCallbackTask extends BaseDataTask {

    protected JsonChecker.CheckerResult mCheckerResult;
    private String mLocalTime;
    private UICallback mCallback;
    protected List<Map<String, Object>> mCache;

    public SimpleCallbackTask(Context context, String localTime, UICallback cb) {
        super(context);
        mCallback = cb;
        mLocalTime = localTime;
        // Turns off the base dialog, so UI feedback comes only through the callback's taskStart.
        mShouldShowDialog = false;
        mCache = new ArrayList<Map<String, Object>>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCallback.taskStart();
        mCache.clear();
    }

    @Override
    protected void onPostExecute(Void result) {
        mCallback.doCallback(mCache);
        // The value is stored only after the callback runs, and only if a check ran and reported
        // an update. Offline runs and parse failures leave mCheckerResult null.
        if (mCheckerResult != null && mCheckerResult.hasUpdate) {
            mPrefs.edit().putString(mLocalTime, mCheckerResult.server).commit();
        }
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(String... url) {
        JsonChecker checker = JsonChecker.getInstance();
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            String local = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mLocalTime, "");
            mCheckerResult = checker.hasUpdate(url[1], local);
            if (mCheckerResult.hasUpdate) {
                CacheManager.writeToDiskCache(url[0]);
            }
        } else {
            if (!CacheManager.hasDiskCache(url[0], "")) {
                return null;
            }
        }
        String jsonRoot = CacheManager.getInstance(mContext).loadFile(url[0]);
        try {
            if (!TextUtils.isEmpty(jsonRoot)) {
                try {
                    jsonRoot = new String(jsonRoot.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // wrap the cached content into a JSON object
                JSONArray array = loadJsonArray(new JSONObject("{"+jsonRoot+"}"));

                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for elements that are not objects, so loadJson can
                    // receive null.
                    publishProgress(loadJson(array.optJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // A parse error keeps any items already published, and the callback still runs with
            // them. The server's time is not stored, so the next start fetches the list again.
            Log.e(DATA_TAG, "doInBackground Exception: " + e.getMessage());
            mCheckerResult = null;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(HashMap<String, Object>... values) {
        // Runs on the UI thread, so mCache is only written there and is complete when
        // onPostExecute reads it.
        mCache.add(values[0]);
    }

    /**
     * Re-sends whatever mCache currently holds without running the task again.
     */
    public void refreshCallback() {
        mCallback.doCallback(mCache);
    }

    // 在子类中完全处理json的读取
    protected abstract JSONArray loadJsonArray(JSONObject jsonObject);

    protected abstract HashMap<String, Object> loadJson(JSONObject item);

    public interface UICallback {

        public void doCallback(Object params);

        public void taskStart();
    }

}
