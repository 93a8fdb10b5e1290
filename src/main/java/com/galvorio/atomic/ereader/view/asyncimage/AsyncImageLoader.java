/*
 * Resolves a drawable for an image URL from three places in turn: an in-memory map of soft
 * references, the disk cache checked through CacheManager, and finally a background load on a
 * fixed pool of MAX_THREDD threads. The first two places return the drawable at once. The third
 * returns null and later passes the drawable to the caller's ImageCallback on the thread that
 * built the loader. Each drawable read from disk, and each non-null background load, is put in the
 * map, so a repeat call for the same URL can stop at the first step.
 */
package com.galvorio.atomic.ereader.view.asyncimage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.galvorio.atomic.ereader.util.CacheManager;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
    /**
     * Keyed by image URL. A soft reference may be cleared under memory pressure; the entry then
     * stays in the map, but its get returns null.
     */
    private Map<String, SoftReference<Drawable>> mImageCache;
    private static final int MAX_THREDD = 5;
    private ExecutorService mExecutorService;
    private Handler mHandler;
    private Context mContext;

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable);
    }

    public AsyncImageLoader(Context context) {
        // The pool threads and the UI thread share the cache, so its access is synchronized.
        mImageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        mExecutorService = Executors.newFixedThreadPool(MAX_THREDD);
        // The no-argument Handler binds to the constructing thread's looper, so callbacks are
        // posted to that thread, and the loader must be built on a thread that has a looper.
        mHandler = new Handler();
        mContext = context;
    }

    public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
        if (mImageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
            // A cleared reference falls through to the disk or background path, whose put replaces
            // the stale entry.
            if (softReference.get() != null) {
                return softReference.get();
            }
        }
        if (CacheManager.hasDiskCache(imageUrl, "")) {
            // load from disk
            Drawable drawable = CacheManager.getInstance(mContext).loadImage(imageUrl);
            mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
            return drawable;
        } else {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Drawable drawable = CacheManager.getInstance(mContext).loadImage(imageUrl);
                        // A null load posts nothing, so the callback is never called for that
                        // request.
                        if (drawable != null) {
                            mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.imageLoaded(drawable);
                                }
                            });
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            // Null tells the caller to keep its placeholder and wait for the callback.
            return null;
        }
    }
}
