/*
 * Names the download table and its columns; each constant's name is its column name.
 */
package com.zenvator.fmwayting.download;

public enum DownloadTable {
	_ID, URL, PATH, TEMP_PATH, LENGTH, CURRENT, MIMETYPE, ETAG, CREATE_TIME, HAS_DOWNLOAD, DOWNLOAD_TIME, IS_CACHE;

	public static final String TABLE_NAME = "DownloadTable";
}
