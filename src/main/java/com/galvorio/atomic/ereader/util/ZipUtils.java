/*
 * Extracts zip archives into a folder. upZipFile opens the file and hands the stream to
 * unZipStream. That method writes each entry to folder/entry-name, creating folders as needed, and
 * closes the stream at the end even when a step fails.
 */
package com.galvorio.atomic.ereader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压工具类
 */
public class ZipUtils {

	/**
	 * Unpacks every entry of zip under folder.
	 */
	public static void upZipFile(File zip, String folder) throws IOException {
		unZipStream(new FileInputStream(zip), folder);
	}

	/**
	 * Unpacks every entry of the zip stream under folder, then closes the stream.
	 */
	public static void unZipStream(InputStream in, String folder) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				// A directory entry only creates its folder; nothing is read from it.
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before its folder's entry, or without one, so its parent
				// folder is made first.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					// read returns -1 at the end of the current entry, not of the archive, so each
					// file gets only its own bytes.
					while ((len = zin.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					IOUtils.closeQuite(out);
				}
			}
		} finally {
			IOUtils.closeQuite(zin);
		}
	}
}
