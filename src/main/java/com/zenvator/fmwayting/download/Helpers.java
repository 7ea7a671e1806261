/*
 * Turns a download url into a file name that stays the same every time for the same url.
 */
package com.zenvator.fmwayting.download;

public class Helpers {
	/**
	 * The url's last path segment, query left out, behind the url's hash so that two urls with
	 * the same name keep apart: http://h/a/1.mp3?x=1 gives "<hash>_1.mp3".
	 */
	public static String chooseFileNameFromUrl(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hash covers the whole url, query included, so ?x=1 and ?x=2 give different files.
		return Integer.toHexString(url.hashCode()) + "_" + name;
	}
}
