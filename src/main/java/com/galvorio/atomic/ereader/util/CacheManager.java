/*
 * Keeps downloaded files and images in a hidden directory on external storage, naming each file
 * after the hash of its url plus an optional prefix. Text loads either reuse the cached file or
 * download it, write it to disk and read it back, so returned content always comes from the disk
 * copy. Images check a soft-reference memory map first, then disk, then the network. Disk work is
 * skipped when storage is not mounted, and the single instance keeps the context of its first
 * getInstance call.
 */
package com.galvorio.atomic.ereader.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 保存文件到sdcard
 * 
 */
public class CacheManager {
	
	private static final String TAG = "CacheManager";
	
	// 缓存文件路径
	public static final String CACHE_DIRECTORY = Environment.getExternalStorageDirectory() +"/.reader-cache/";
	// 广告配置文件前缀
	public static final String AD_CACHE_FREFIX = "AD";
	
	static {
		// Runs once at class load: the cache root and the local paper and magazine folders are
		// created only if storage is mounted at that moment.
		if (isSdcardMount()) {
			File cache = new File(CACHE_DIRECTORY);
			if (!cache.exists()) {
				cache.mkdirs();
			}
			File localPaper = new File(CACHE_DIRECTORY + "local/paper/");
			if (!localPaper.exists()) {
				localPaper.mkdirs();
			}
			File localMagazine = new File(CACHE_DIRECTORY + "local/magazine/");
			if (!localMagazine.exists()) {
				localMagazine.mkdirs();
			}
		}
		// builder is declared later without an initializer, so this assignment is not overwritten;
		// every getCacheFileName call shares it.
		builder = new StringBuilder();
	}
	
	// 保存已经读取过的图片对象的软引用，用于复用
	HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>(10);

	// CacheManager实例
	private static  CacheManager mInstance;
	
	private static StringBuilder builder;
	
	/**
	 * 上下文
	 */
	private Context mContext;
	
	private CacheManager(Context context) {
		mContext = context;
	}
	
	public static CacheManager getInstance (Context context) {
		if (mInstance == null) {
			mInstance = new CacheManager(context);
		}
		return mInstance;
	}
	
	/**
	 * 删除已缓存了的广告文件
	 */
	public static void removeCachedFiles(String category) {
		if(isSdcardMount()){     // sdcard存在
			// 目录路径定义
			final String directoryPath = CACHE_DIRECTORY;
			// 目录创建
			File directory = new File(directoryPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Matches names built by getCacheFileName with the AD prefix, such as
					// reader-AD-42.
					String pref = "reader-AD-";
					return filename.startsWith(pref);
				}
			};
			
			File[] result = new File(directoryPath).listFiles(filter);
			if (result.length > 0) {
				for (File file : result) {
					boolean flag = file.delete();
					Log.d("ADLog", "Delete " + file.getAbsolutePath() + " " + flag);
				}
			}
		}
	}
	
	/**
	 * 通过输入流读取内容
	 */
	public static String readInStream(InputStream inStream) {
		// Reads to end of stream in 1 KB chunks and closes the stream on success and on failure,
		// returning null when reading fails. Bytes become text in the platform default charset.
		try{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = inStream.read(buffer);
			while(length != -1)
			{
				outStream.write(buffer, 0, length);
				length = inStream.read(buffer);
			}
			outStream.close();
			inStream.close();
			return outStream.toString();
		}catch(IOException e){
			Log.e(TAG, "readInStream: " + e.getMessage());
			IOUtils.closeQuite(inStream);
		}
		return null;
	}

	/**
	 * 获取缓存文件名
	 * 
	 * @param url 要读取的HTTP文件地址
	 */
	public static String getCacheFileName(final String url) {
		return getCacheFileName(url, "");
	}
	
	/**
	 * 获取缓存文件名
	 * 
	 * @param url 要读取的HTTP文件地址
	 */
	public static synchronized String getCacheFileName(final String url,final String prefix) {
		// Clearing the length reuses the shared buffer, which is why this method is synchronized.
		// Example: prefix AD and a url whose hashCode is 42 give CACHE_DIRECTORY plus
		// reader-AD-42; an empty prefix gives reader-42. A null url returns an empty string, not a
		// path.
		builder.setLength(0);
		builder.append(CACHE_DIRECTORY).append("reader-");
		if (!TextUtils.isEmpty(prefix)) {
			builder.append(prefix).append("-");
		}
		String result = "";
		if (url != null) {
			result = builder.append(url.hashCode()).toString();
		}
		return result;
	}
	
	/**
	 * 读取HTTP文件，并保存到缓存中
	 * 
	 * @param url 要读取的HTTP文件地址
	 * @return String 获取的文件内容，出错时返回null
	 */
	public String loadFileNoCache(final String url) {
		String content = null;
		// Always downloads and overwrites the unprefixed cache file, then returns the content read
		// back from disk; the result is null when nothing could be read back.
		try {
			InputStream is = new URL(url).openStream();
			writeToDiskCache(url, is, "");
			String cacheName = getCacheFileName(url, "");
			content = loadFileContentFromDiskCache(cacheName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * 读取HTTP文件，并保存到缓存中
	 * 
	 * @param url 要读取的HTTP文件地址
	 * @return String 获取的文件内容，如不存在，则返回空字符串
	 */
	public String loadFile(final String url, final boolean scanCache, final String prefix) {
		String result = "";
		boolean loadCache = false;
		
		// Without mounted storage nothing is read or fetched and the empty string is returned.
		// scanCache false forces a download; true uses the cached file when it exists.
		if (isSdcardMount()) {
			if (scanCache) {  // 不扫描更新广告时，一律从缓存中读取
				loadCache = hasDiskCache(url, prefix);
			} 
			
			String cacheName = getCacheFileName(url, prefix);
			if (loadCache) {  // 如果文件存在，直接获取缓存的
				InputStream is = loadFileFromDiskCache(cacheName);
				if (is != null) {
					result = readInStream(is);
				}
			} else {  // 如果文件不存在或要更新，检索文件
				try {
					InputStream is = new URL(url).openStream();
					writeToDiskCache(url, is, prefix); // 保存文件到磁盘缓存中
					// Content is read back from the file just written; if writing failed, that
					// file was deleted and this gives null rather than the empty string.
					result = loadFileContentFromDiskCache(cacheName);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public String loadFile(String url) {
		return loadFile(url, true, "");
	}
	
	public String loadFile(String url, String prefix) {
		return loadFile(url, true, prefix);
	}
	
	/**
	 * 读加载或保存可正常解析的、可缓存的Url图片
	 * 
	 * @see Drawable
	 */
	public Drawable loadImage(String url, String prefix) {
		Drawable result = null;
		// The memory map is keyed by url alone, without the prefix, and a cleared soft reference
		// counts as a miss.
		SoftReference<Drawable> softReference = imageCache.get(url);
		if (softReference != null && softReference.get() != null) { // 检查内存中是否存在对象
			result = softReference.get();
		} else {
			if (isSdcardMount()){     // sdcard存在
				String cacheName = getCacheFileName(url, prefix);
				if (hasDiskCache(url, prefix)) { // 内存中不存在，检查磁盘缓存
					result = loadDrawableFromDiskCache(cacheName);
				} else {  // 从网络获取
					// A network fetch is tried only when a connection is available; otherwise null
					// is returned.
					if (NetworkUtils.isNetworkAvailable(mContext)) {  // 当前网络可用
						try {
							writeToDiskCache(url, new URL(url).openStream(), prefix);
							result = loadDrawableFromDiskCache(cacheName);
						} catch (Exception e) {
							Log.e(TAG, String.format("url:[%s] [%s] ......", url, e.getMessage()));
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 读加载或保存可正常解析的、可缓存的Url图片
	 */
	public Drawable loadImage(String url) {
		return loadImage(url, "");
	}
	
	/**
	 * 检查是否已有缓存
	 */
	public static boolean hasDiskCache(String url, String prefix) {
		boolean result = false;
		if (isSdcardMount()) {
			String pathName = getCacheFileName(url, prefix);
			File cached = new File(pathName);
			result = cached.exists();
		}
		return result;
	}
	
	/**
	 * 从缓存中加载Drawable
	 */
	private Drawable loadDrawableFromDiskCache(String cacheName) {
		Drawable drawable = null;
		File cached = new File(cacheName);
		if (cached.exists()) {
			drawable = Drawable.createFromPath(cacheName);
		}
		return drawable;
	}
	
	/**
	 * 从缓存中加载文件
	 */
	private String loadFileContentFromDiskCache(String cacheName) {
		String result = null;
		File cached = new File(cacheName);
		if (cached.exists()) {
			try {
				FileInputStream fis = new FileInputStream(cached);
				result = readInStream(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private InputStream loadFileFromDiskCache(String cacheName) {
		// The caller owns the returned stream and must close it; null when the file is missing or
		// cannot be opened.
		InputStream is = null;
		File cached = new File(cacheName);
		if (cached.exists()) {
			try {
				is = new FileInputStream(cached);
			} catch (IOException e) {
				Log.e(TAG, "loadFileFromDiskCache Exception: " + e.getMessage());
			}
		}
		return is;
	}

	/**
	 * 下载文件并保存到缓存中
	 */
	public static void writeToDiskCache(String url, String prefix) {
		InputStream is;
		try {
			is = new URL(url).openStream();
			writeToDiskCache(url, is, prefix);
		} catch (IOException e) {
			Log.e(TAG, "writeToDiskCache Exception: " + e.getMessage());
		}
	}
	
	/**
	 * 下载文件并保存到缓存中
	 */
	public static void writeToDiskCache(String url) {
		writeToDiskCache(url, "");
	}
	
	/**
	 * 将输入流保存到url对应的缓存文件中，失败时删除该文件
	 */
	public static void writeToDiskCache(String url, InputStream is, String prefix) {
		if(isSdcardMount()){     // sdcard存在
			String pathName = getCacheFileName(url, prefix);
			File output = new File(pathName);
			FileOutputStream fos = null;
			try {
				// Parent directories are created before writing, so the write does not depend on
				// the folders made at class load still existing.
				output.getParentFile().mkdirs();
				fos = new FileOutputStream(output);
				byte[] buffer = new byte[4096];
				int l;
				while ((l = is.read(buffer)) != -1) {
					fos.write(buffer, 0, l);
				}
				fos.flush();
				is.close();
				fos.close();
			} catch(IOException e) {
				Log.e(TAG, "writeToDiskCache Exception: " + e.getMessage());
				IOUtils.closeQuite(fos);
				// The partly written file is deleted so hasDiskCache does not later report a
				// truncated copy as a cache hit.
				output.delete();
			}
		}
		// The input stream is closed here in every case, including when storage is unmounted, so
		// callers hand ownership of it to this method.
		IOUtils.closeQuite(is);
	}
	
	/**
	 * 判断当前sdcard存在
	 */
	public static boolean isSdcardMount(){
		// Only the read-write mounted state counts; read-only or unmounted storage is treated as
		// absent.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
