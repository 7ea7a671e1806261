package com.zenvator.fmwayting.content;

/**
 * @Description: The table layout for storing the content item.
 * 
 */
public enum ContentTable {
	/**
	 * Order fixes column positions and bind indexes; never reorder or insert mid-list.
	 */
	_ID, PARENT_ID, NAME, URI, ALARM_URI, CACHE_URI, ICON_URI, CURRENT_LEVEL, TOTAL_LEVEL, IS_TOP, W_CELLS, H_CELLS, DOWNLOAD_ENABLED, PLAY_PERIOD, TYPE, RANDOM;
	public static final String TABLE_NAME = "ContentTable";
}
