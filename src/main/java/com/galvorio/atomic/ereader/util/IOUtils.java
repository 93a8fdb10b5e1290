package com.galvorio.atomic.ereader.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * IO 工具类
 */
public class IOUtils {
	public static final String TAG = "IOUtils";

	private static final String LOCAL_SAVE_ROOT_CATALOG = CacheManager.CACHE_DIRECTORY + "local/";

	public static String covertSafeString(Object str) {
		return str == null ? "" : str.toString();
	}

	/********* 读写序列化的文件 ************/
	public static Object readObject(String filename) {
		// Returns null for a null or empty name and whenever reading fails (missing file, bad
		// data, unknown class); the error is only printed.
		if (filename == null || "".equals(filename))
			return null;

		ObjectInputStream in = null;
		Object result = null;
		try {
			in = new ObjectInputStream(new FileInputStream(filename));
			result = in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuite(in);
		}
		return result;
	}

	public static void writeObject(Object source, String dest) {
		// Replaces any existing file at dest. A null or empty path does nothing, and write errors
		// are only printed.
		if (dest == null || "".equals(dest))
			return;

		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(dest, false));
			out.writeObject(source);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuite(out);
		}
	}

	/**
	 * Directories are emptied recursively first, because File.delete removes only empty
	 * directories. The last delete then removes the file or the now-empty directory.
	 */
	public static void deleteFile(File path) {
		if (path.exists()) {
			if (path.isFile()) {
				path.delete();
			} else if (path.isDirectory()) {
				File[] filelist = path.listFiles();
				for (int i = 0; i < filelist.length; i++) {
					deleteFile(filelist[i]);
				}
			}
			path.delete();
		}
	}

	/**
	 * 读输入流转换成字符串
	 */
	public static String readInStream(InputStream inStream) {
		ByteArrayOutputStream outStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			// Bytes are decoded with the platform default charset.
			return outStream.toString();
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		} finally {
			// The caller's input stream is also closed here. Returns null after an IOException.
			closeQuite(outStream);
			closeQuite(inStream);
		}
		return null;
	}

	
	/**
	 * Ignores null and swallows close errors.
	 */
	public static void closeQuite(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Looks for the unpacked page at LOCAL_SAVE_ROOT_CATALOG +
	 * "<type>/<uid>/<publishDate>/h/index.html".
	 */
	public static boolean hasLocalCopy(String type,String uid,String publishDate) {
		String path = buildLocalUrlPrefix(type, uid, publishDate);
		File temp = new File(path);
		return temp.exists();
	}

	private static String buildLocalUrlPrefix(String type, String uid, String publishDate) {
		return LOCAL_SAVE_ROOT_CATALOG + type + File.separator + uid + File.separator + publishDate + "/h/index.html";
	}
}
