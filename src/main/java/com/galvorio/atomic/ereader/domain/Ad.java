/*
 * Ad record built from a parsed Link: the image and click addresses are copied from the link and
 * adUrl is kept as given; link must not be null.
 */
package com.galvorio.atomic.ereader.domain;

/**
 * 广告对象
 * 
 * @packageName com.galvorio.atomic.ereader.domain
 */

public class Ad {
	/**
	 * 广告图片地址
	 */
	public String imgurl;
	/**
	 * 广告点击地址
	 */
	public String clickUrl;
	/**
	 * 广告地址
	 */
	public String adUrl;

	public Ad(String adUrl, Link link) {
		this.adUrl = adUrl;
		imgurl = link.getImgurl();
		clickUrl = link.getUrl();
	}
}
