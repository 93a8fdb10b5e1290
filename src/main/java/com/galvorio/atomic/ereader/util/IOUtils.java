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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	public static String buildLocalUrlPrefix(String type, String uid, String publishDate) {
		return LOCAL_SAVE_ROOT_CATALOG + type + File.separator + uid + File.separator + publishDate + "/h/index.html";
	}

	/**
	 * How many v<k>.html pages the h/ folder holds.
	 */
	public static int findVMaxPage(String type, String uid, String publishDate) {
		return countPages(new File(buildLocalUrlPrefix(type, uid, publishDate)).getParentFile(), "v");
	}

	/**
	 * How many n<k>.html pages the h/ folder holds.
	 */
	public static int findNMaxPage(String type, String uid, String publishDate) {
		return countPages(new File(buildLocalUrlPrefix(type, uid, publishDate)).getParentFile(), "n");
	}

	/**
	 * All the v- and n-pages of the issue.
	 */
	public static int findMaxPage(String type, String uid, String publishDate) {
		return findVMaxPage(type, uid, publishDate) + findNMaxPage(type, uid, publishDate);
	}

	private static int countPages(File folder, String prefix) {
		int count = 0;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().matches(prefix + "\\d+\\.html")) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * One row per issue unpacked under LOCAL_SAVE_ROOT_CATALOG + type, that is every
	 * <uid>/<publishDate>/h/index.html. The cover is the issue's own cover.jpg, else the one the
	 * download saved for its publication.
	 */
	public static List<Map<String, Object>> scanLocal(String type) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		File[] uids = new File(LOCAL_SAVE_ROOT_CATALOG + type).listFiles();
		if (uids == null) {
			return rows;
		}
		for (File uid : uids) {
			File[] dates = uid.listFiles();
			if (dates == null) {
				continue;
			}
			for (File date : dates) {
				String uidName = uid.getName();
				String dateName = date.getName();
				if (!hasLocalCopy(type, uidName, dateName)) {
					continue;
				}
				File cover = new File(date, "cover.jpg");
				if (!cover.exists()) {
					cover = new File(uid, "cover.jpg");
				}
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("index", buildLocalUrlPrefix(type, uidName, dateName));
				row.put("cover", cover.getAbsolutePath());
				row.put("maxPage", findMaxPage(type, uidName, dateName));
				row.put("nMaxPage", findNMaxPage(type, uidName, dateName));
				row.put("vMaxPage", findVMaxPage(type, uidName, dateName));
				row.put("rtype", type);
				row.put("mRid", uidName);
				row.put("mId", dateName);
				row.put("folder", date.getAbsolutePath());
				row.put("createTime", Long.valueOf(date.lastModified()));
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Adds every file under dir, at any depth, whose name ends with suffix.
	 */
	public static void getFiles(List<File> list, String dir, String suffix) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				getFiles(list, f.getAbsolutePath(), suffix);
			} else if (f.getName().endsWith(suffix)) {
				list.add(f);
			}
		}
	}
}
