/*
 * An empty LinearLayout subclass, built only from code, that adds no children or behaviour.
 */
package com.galvorio.atomic.ereader.view.down;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of the download list.
 */
public class DownloadItemView extends LinearLayout {

    public DownloadItemView(Context context) {
        super(context);
    }
}
