/*
 * Downloads a URL's body into a local file in 1024-byte chunks, closing both streams and deleting
 * the partial file if an IOException occurs.
 */
package com.galvorio.atomic.ereader.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLUtils {
	
	/**
	 * Returns false when the body could not be fetched or written, and then leaves no file at path.
	 */
	public static boolean loadDataToFile(File path,String url) {
		FileOutputStream fos = null;
		InputStream inputStream = null;
		try {
			if (path == null || url == null || "".equals(url) || !url.startsWith("http://"))
				throw new RuntimeException("加载远程数据失败，参数不正确！");
			// 保证文件已经建好
			if (!path.exists()) {
				path.createNewFile();
			}

			fos = new FileOutputStream(path);

			inputStream = new URL(url).openStream();
			int n = 0;
			byte[] buffer = new byte[1024];
			while ((n = inputStream.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, n);
			}
			inputStream.close();
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuite(inputStream);
			IOUtils.closeQuite(fos);
			path.delete();
		}
		return false;
	}
}
