/*
 * Opens the app's one SQLite database, named by the package string at version 1, through a single
 * shared helper, and builds the schema when the database is first created. Callers get the helper
 * from getInstance and then ask it for readable or writable databases.
 */
package com.zenvator.fmwayting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvator.fmwayting.content.ContentControl;
import com.zenvator.fmwayting.download.DownloadControl;
import com.zenvator.fmwayting.region.ProvinceCityControl;

public class DBUtil extends SQLiteOpenHelper {

	private static volatile DBUtil sInstance;
	private static Context _context;
	
	/**
	 * Double-checked locking on the volatile field means only the first call builds the helper.
	 * Later calls return that same helper whatever context they pass.
	 */
	public static DBUtil getInstance(Context context){
		if(sInstance == null){
			synchronized(DBUtil.class){
				if(sInstance == null){
					_context = context;
					sInstance = new DBUtil(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}
	
	private DBUtil(Context context) {
		super(context, "com.zenvator.fmwayting", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate only when the database file does not yet exist.
		db.execSQL("create table alarm_clock(" +
						"id integer primary key autoincrement," +
						"name varchar(20)," +
						"content varchar(40)," +
						"day varchar(20)," +
						"ring varchar(20)," +
						"time LONG," +
						"duration INTEGER," +
						"lock INTEGER" +
				 ")");
		db.execSQL("create table custom_list(" +
						"id varchar(60) primary key," +
						"path varchar(100)," +
						"name varchar(80)" +
				")");
		
		// The region, download and content tables are created in the same onCreate call as the two above.
		ProvinceCityControl.createTable(db);
		DownloadControl.createTable(db);
		ContentControl.createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
