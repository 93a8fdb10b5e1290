/*
 * Binds rows like SimpleAdapter but redirects string images. A value that starts with http after
 * trimming, shown on a StubImageView, goes to setRemoteURI; any other string is left to
 * SimpleAdapter.
 */
package com.galvorio.atomic.ereader.view.asyncimage;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose URL image values load into the cell's StubImageView. An Integer value
 * stays a drawable resource.
 */
public class AsyncImageAdapter extends SimpleAdapter {

    public AsyncImageAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Both tests are needed: a plain ImageView gets no remote loading, and a non-URL string
        // such as a file path still goes to SimpleAdapter.
        if (v instanceof StubImageView && value.trim().startsWith("http")) {
            ((StubImageView) v).setRemoteURI(value);
        } else {
            super.setViewImage(v, value);
        }
    }
}
