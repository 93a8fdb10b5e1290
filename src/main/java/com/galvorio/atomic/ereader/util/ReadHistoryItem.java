/*
 * Serializable reading-history entry pairing a URL with a cover; two entries are equal when their
 * mUrl strings match, whatever mCover holds.
 */
package com.galvorio.atomic.ereader.util;

import java.io.Serializable;

/*
 * 阅读历史记录元素
 */
public class ReadHistoryItem implements Serializable {
	private static final long serialVersionUID = 3115747903982039319L;
	public String mUrl;
	public String mCover;

	@Override
	public boolean equals(Object o) {
		if (o instanceof ReadHistoryItem) {
			ReadHistoryItem rhi = (ReadHistoryItem) o;
			return rhi.mUrl.equals(this.mUrl);
		} else
			return false;
		
	}
}
