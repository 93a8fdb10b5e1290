/*
 * Builds a GET query string from AddParam calls and sends it with HttpURLConnection when Execute
 * runs. The body read back is then available from getResponse.
 */
package com.galvorio.atomic.ereader.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends url?name=value&... with the values encoded, and keeps the response body.
 */
public class RestClient {

	public enum RequestMethod {
		GET
	}

	private final String url;
	private final StringBuilder params = new StringBuilder();
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		try {
			// The first parameter opens the query with ? and later ones join with &. For example,
			// AddParam("key", "a b") then AddParam("p", "2") gives ?key=a+b&p=2; a null value is
			// sent empty.
			params.append(params.length() == 0 ? "?" : "&").append(name).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * params is never cleared, so each Execute sends every parameter added so far.
	 */
	public void Execute(RequestMethod method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + params)
				.openConnection();
		connection.setRequestMethod(method.name());
		try {
			// HttpURLConnection throws an IOException here for error statuses; response then keeps
			// its earlier value.
			response = IOUtils.readInStream(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	public String getResponse() {
		return response;
	}
}
