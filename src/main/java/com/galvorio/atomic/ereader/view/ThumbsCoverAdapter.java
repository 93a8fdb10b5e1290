/*
 * A plain SimpleAdapter under another name. Every row is bound by SimpleAdapter's own mapping of
 * the from keys onto the to view ids, and nothing is overridden.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The adapter of the local shelves; the shelves' view binders decode the covers.
 */
public class ThumbsCoverAdapter extends SimpleAdapter {

	/**
	 * numColumns is taken as the shelves pass it; their grids lay out the columns.
	 */
	public ThumbsCoverAdapter(int numColumns, Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
