package com.zenvator.fmwayting.region;

public enum ProvinceTable {
	_id, REAL_ID, NAME, CAPITAL;
	public final static String TABLE_NAME = "ProvinceTable";
}
