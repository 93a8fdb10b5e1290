/*
 * Orders maps by their Long "createTime" value, largest first; both maps must hold a non-null Long
 * under that key.
 */
package com.galvorio.atomic.ereader.util;

import java.util.Comparator;
import java.util.Map;

public class MapComparable implements Comparator<Map<String, Object>> {

	@Override
	public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		Long m1 = (Long) o1.get("createTime");
		Long m2 = (Long) o2.get("createTime");
		if (m1 > m2)
			return -1;
		else if (m1 < m2)
			return 1;
		else 
			return 0;
	}

}
