/*
 * Holds the version record as a list of Version beans, each keeping its download URL, update time
 * and version text as strings. URL names where the file is fetched.
 */
package com.galvorio.atomic.ereader.view;

import java.util.List;

/**
 * The version file on the reader server: its root object holds version, updateTime and
 * downloadUrl.
 */
public class VersionData {

	public static final String URL = "http://api.ereader.example:8080/EReaderWireless/version.json";

	private List<Version> versionData;

	public void setVersionData(List<Version> versionData) {
		this.versionData = versionData;
	}

	/**
	 * The first version of the list.
	 */
	public Version getVersion() {
		// Needs a list that has been set and holds at least one element. A null list throws
		// NullPointerException and an empty one throws IndexOutOfBoundsException.
		return versionData.get(0);
	}

	/**
	 * A plain bean: values are stored as given, with no parsing of the time or the version.
	 */
	public static class Version {
		private String downloadUrl;
		private String updateTime;
		private String version;

		public String getDownloadUrl() {
			return downloadUrl;
		}

		public void setDownloadUrl(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		public String getUpdateTime() {
			return updateTime;
		}

		public void setUpdateTime(String updateTime) {
			this.updateTime = updateTime;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}
}
