/*
 * Lists CityTable columns; each constant's ordinal doubles as its insert bind index.
 */
package com.zenvator.fmwayting.region;

public enum CityTable {
	_id, REAL_ID, NAME, WEATHER_CODE, PROVINCE_ID;
	public final static String TABLE_NAME = "CityTable";

}
