/*
 * Decodes a local image file into a full-size Bitmap, with no decoding options.
 */
package com.galvorio.atomic.ereader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

	/**
	 * The bitmap of a local image, null when it cannot be decoded.
	 */
	public static Bitmap getNativeImage(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
