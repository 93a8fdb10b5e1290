/*
 * Turns server text into a JSONObject, wrapping brace-less members first; a parse failure is
 * printed and gives an empty object.
 */
package com.galvorio.atomic.ereader.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's files hold an object's members without the outer braces.
 */
public class JSONHelper {

	/**
	 * Parses the members s as one object; unreadable text gives an empty object.
	 */
	public static JSONObject str2json(String s) {
		// For example "a":1 becomes {"a":1}; null becomes {null}, which fails and so yields an
		// empty object.
		return stringToJson("{" + s + "}");
	}

	/**
	 * Parses a whole object; unreadable text gives an empty object.
	 */
	public static JSONObject stringToJson(String s) {
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}
}
