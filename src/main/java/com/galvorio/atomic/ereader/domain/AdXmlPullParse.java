/*
 * Pulls the image and click addresses out of the first link element of an ad XML string and
 * returns them as a Link. Parse and read errors are printed and the Link is returned with whatever
 * was set so far; fields stay null when their tags are absent.
 */
package com.galvorio.atomic.ereader.domain;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Xml Pull 解析 广告相关的内容
 */
public class AdXmlPullParse extends DefaultHandler {

    public static Link parse(String adXmlString) {
        Link link = new Link();
        int linkListIntCount = 0;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(adXmlString));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
	            	case XmlPullParser.START_TAG :
	            		String tagName = parser.getName();
	            		if (tagName.equals("link")) {
	            			linkListIntCount++;
	            		}
	            		// 只读取第一个link中的内容
	            		if (linkListIntCount == 1) {
	            			// Removes all whitespace, so a value split over indented lines becomes
	            			// one unbroken address.
	            			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
	                			if (tagName.equals("creative")) {
	                				link.setImgurl(p.matcher(parser.nextText()).replaceAll(""));
	                			}
	                			if (tagName.equals("click")) {
	                				link.setUrl(p.matcher(parser.nextText()).replaceAll(""));
	                			}
	            		}
	            		break;
	            	default:
						break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return link;
    }
}
