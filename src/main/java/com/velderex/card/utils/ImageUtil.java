package com.velderex.card.utils;

/**
 * URLs of the pictures' size variants.
 */
public class ImageUtil implements Constants {

	/**
	 * The suffix goes before the file's extension: "u/12.jpg" with "_large" gives
	 * BASE_URL + "/u/12_large.jpg". A name with no extension gets the suffix at its end.
	 */
	public static String getImageUrl(String image, String suffix) {
		if (image == null || image.equals("")) {
			return image;
		}
		String url = image;
		int dot = url.lastIndexOf('.');
		if (dot > url.lastIndexOf('/')) {
			url = url.substring(0, dot) + suffix + url.substring(dot);
		} else {
			url = url + suffix;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = BASE_URL + (url.startsWith("/") ? "" : "/") + url;
		}
		return url;
	}
}
