package com.galvorio.atomic.ereader.view.down;

import com.galvorio.atomic.ereader.util.CacheManager;

import java.io.File;

public class TaskUtils
{

	/**
	 * 期刊
	 */
	public static final String MAGEZINE =  "magazine";
	/**
	 * 报纸
	 */
	public static final String PAPER =  "paper";
	/**
	 *  下载的根目录
	 */
	public static final String DOWNLOAD_ROOT_CATALOG  =  CacheManager.CACHE_DIRECTORY + "local/";
	/**
	 * 已下载的文件后缀
	 */
	public static final String DOWNLOADED_FILE_SUFFIX_NAME	= "zip";
	/**
	 * 正下载的文件后缀
	 */
	public static final String DOWNLOADING_FILE_SUFFIX_NAME	= "temp";
	/**
	 * 封面图片名称 eg :封面url : http://203.0.113.11/AAAAA/cover.jpg
	 */
	public static final String COVER_IMAGE_FILE_NAME = "cover.jpg";
	
	
	
	/**
	 * The root directory is created when the class is first loaded. The mkdirs result is not
	 * checked.
	 */
	static
	{
		File  file = new File(DOWNLOAD_ROOT_CATALOG);
		if(!file.exists())
		{
			file.mkdirs();
		}
	}
	
	
	
	/**
	 * 获取当前下载任务所在的目录
	 * @param id  下载任务id
	 * @return
	 */
	public final static String getDownloadCatalog(String id)
	{

		String downloadcatalog = null;
		// A null or empty id gives null. The directory name is id.hashCode() in decimal, so "a"
		// gives "97", names may be negative, and ids with equal hashes share a directory.
		if(id !=  null && !"".equals(id))
		{
			//直接以id生成的hash值为目录名
			String catalog_name = String.valueOf(id.hashCode());
			
			//下载数据的目录路径 如：  /ROOT_CATALOG/12097234509432/
			File file = new  File(DOWNLOAD_ROOT_CATALOG, catalog_name);
			if(!file.exists())
			{
				file.mkdirs();
			}
			downloadcatalog  =  file.getAbsolutePath();
		}
		return  downloadcatalog;
	}
	
	
	
	/**
	 * 获取下载文件保存的实际位置  eg : /ROOT_CATALOG/paper/numID/
	 */
	public final static String getDownloadFileSaveCatalog(String contentType, String numID)
	{
		StringBuilder sb  =  new StringBuilder();
		sb.append(DOWNLOAD_ROOT_CATALOG);
		// Only "paper" or "magazine" is accepted, and this is checked before numID. ("paper",
		// "123") gives the root followed by "paper/123/".
		if(TaskUtils.PAPER.equals(contentType))
		{
			sb.append(TaskUtils.PAPER);
		}
		else if(TaskUtils.MAGEZINE.equals(contentType))
		{
			sb.append(TaskUtils.MAGEZINE);
		}
		else
		{
			throw  new RuntimeException("报刊类型参数不正确,无法生成正确的下载目录！");
		}
		
		sb.append("/");
		if("".equals(numID) || numID == null)
		{
			throw  new RuntimeException("报刊编号参数为空,无法生成正确的下载目录！");
		}
		
		sb.append(numID).append("/");
		return  sb.toString();
	}
	
	
	/**
	 * 获取下载文件的前缀如：http://203.0.113.11/AAAAA/1.zip  前缀为1
	 * @param sourceURL
	 * @return  http://203.0.113.11/AAAAA/1.zip  前缀为1
	 */
	public final static String getDownloadFilePrefixName(String sourceURL)
	{
		if("".equals(sourceURL) || sourceURL == null)
		{
			throw  new RuntimeException("下载地址为空,无法生成正确的下载文件前缀名称！");
		}
		// If no "." follows the last "/", substring throws StringIndexOutOfBoundsException.
		int startIndex  =  sourceURL.lastIndexOf("/")+1;
		int endIndex  =  sourceURL.lastIndexOf(".");
		return  sourceURL.substring(startIndex, endIndex);
	}
	
	/**
	 * 获取正下载的文件名
	 * @param sourceURL 下载的路径
	 * @return 下载文件名  如 : http://203.0.113.11/AAAAA/1.zip  文件名则为 1.temp
	 */
	public final static String getDownloadingFileName(String sourceURL)
	{
		return  new StringBuilder().append(getDownloadFilePrefixName(sourceURL)).append(".").append(TaskUtils.DOWNLOADING_FILE_SUFFIX_NAME).toString();
	}
	


	/**
	 * 获取已下载的文件名
	 * @param sourceURL  下载的路径
	 * @return 下载文件名  如 : http://203.0.113.11/AAAAA/1.zip  文件名则为 1.zip
	 */
	public final static String getDownloadedFileName(String sourceURL)
	{
		return  new StringBuilder().append(getDownloadFilePrefixName(sourceURL)).append(".").append(TaskUtils.DOWNLOADED_FILE_SUFFIX_NAME).toString();
	}
	

	/**
	 * 获取对象序列化文件的保存目录 如 : 序列化保存根目录/contentType/numID/
	 * @param contentType  报刊类型
	 * @param numID (期刊为期刊号,报纸为报刊名) 报刊名或期刊号
	 * @return
	 */
	public final static String getSerializeFileSaveCatalog(String contentType, String numID)
	{
		// Serialized objects share the directory of the downloaded files.
		return getDownloadFileSaveCatalog(contentType, numID);
	}

	/**
	 * 获取对象序列化文件的名称 如 : url的hash值加上.obj后缀
	 * @param url  下载地址
	 * @return
	 */
	public static String getSerializeFileName(String url)
	{
		// The hash may be negative, e.g. "-123.obj". A null url throws NullPointerException.
		return  String.valueOf( new StringBuilder().append(url.hashCode()).append(".obj"));
	}

	/**
	 * 获取图片文件的保存目录 如 : 保存根目录/contentType/numID/
	 * @param contentType  报刊类型
	 * @param numID (期刊为期刊号,报纸为报刊名) 报刊名或期刊号
	 * @return
	 */
	public final static String getCoverFileSaveCatalog(String contentType, String numID)
	{
		// Cover images share the directory of the downloaded files.
		return getDownloadFileSaveCatalog(contentType, numID);
	}
	
}
