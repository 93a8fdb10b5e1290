/*
 * Plain holder for an ad image address and a click address; both are null until set, and
 * AdXmlPullParse fills them through the setters.
 */
package com.galvorio.atomic.ereader.domain;

/**
 * 广告对象
 * 
 * @packageName com.galvorio.atomic.ereader.domain
 */

public class Link {
	private String imgUrl;
	private String url;

	public Link() {
		super();
	}

	public Link(String imgurl, String url) {
		super();
		this.imgUrl = imgurl;
		this.url = url;
	}

	public String getImgurl() {
		return imgUrl;
	}

	public void setImgurl(String imgurl) {
		this.imgUrl = imgurl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
