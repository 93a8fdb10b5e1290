/*
 * A null-safe emptiness check for strings; whitespace counts as content.
 */
package com.galvorio.atomic.ereader.util;

public class Utils {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
