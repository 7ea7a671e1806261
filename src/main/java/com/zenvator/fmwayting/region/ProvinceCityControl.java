/*
 * Persists a province and city list in two SQLite tables reached through DBUtil and reads it back.
 * createTable must run before any query or update; it adds a trigger that deletes a province's
 * cities after that province row is deleted, which updateProvincesAndCities relies on when it
 * clears the province table and reinserts everything in one transaction. The two cursor query
 * methods hand their open cursor to the caller to close, while queryCityByName closes its own and
 * returns a City or null.
 */
package com.zenvator.fmwayting.region;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.zenvator.fmwayting.db.DBUtil;

import java.util.List;

public class ProvinceCityControl {

	/**
	 * Shared by createTable and dropTable, so dropping removes the same trigger that was created.
	 */
	private static final String PROVINCE_DELETE_TRIGGER = "ProvinceTable_DELETE_TRIGGER";

	/**
	 * Reads at most one row whose NAME equals the argument exactly and returns null when none
	 * matches; the name field is copied from the argument rather than read back.
	 */
	public static City queryCityByName(Context context, String name) {
		City city = null;
		final String table = CityTable.TABLE_NAME;
		final String columns[] = { 
				CityTable.REAL_ID.toString(),
				CityTable.WEATHER_CODE.toString(),
				CityTable.PROVINCE_ID.toString() };
		final String selection = CityTable.NAME + " = ?";
		final String limit = "1";
		final String sql = SQLiteQueryBuilder.buildQueryString(false, table,
				columns, selection, null, null, null, limit);
		final DBUtil dbUtil = DBUtil.getInstance(context);
		SQLiteDatabase db = dbUtil.getReadableDatabase();
		// The name is bound as a selection argument rather than spliced into the SQL text.
		final String selectionArgs[] = { name };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		if (cursor != null) {
			if(cursor.moveToFirst()){
				city = new City();
				city.id = cursor.getString(cursor.getColumnIndex(CityTable.REAL_ID.toString()));
				city.weatherCode = cursor.getString(cursor.getColumnIndex(CityTable.WEATHER_CODE.toString()));
				city.provinceId = cursor.getString(cursor.getColumnIndex(CityTable.PROVINCE_ID.toString()));
				city.name = name;
			}
			cursor.close();
		}

		return city;
	}

	/**
	 * Selects _id along with the data columns for every province row; the caller owns and must
	 * close the returned cursor.
	 */
	public static Cursor queryAllProvincesCursor(Context context) {
		final String table = ProvinceTable.TABLE_NAME;
		final String columns[] = { ProvinceTable._id.toString(),
				ProvinceTable.REAL_ID.toString(),
				ProvinceTable.NAME.toString(),
				ProvinceTable.CAPITAL.toString() };
		final String sql = SQLiteQueryBuilder.buildQueryString(false, table,
				columns, null, null, null, null, null);
		final DBUtil dbUtil = DBUtil.getInstance(context);
		SQLiteDatabase db = dbUtil.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Matches cities on PROVINCE_ID, which holds the province's REAL_ID, not its _id; the caller
	 * must close the returned cursor.
	 */
	public static Cursor queryProvinceCitiesCursor(Context context,
			String provinceId) {
		final String table = CityTable.TABLE_NAME;
		final String columns[] = { CityTable._id.toString(),
				CityTable.REAL_ID.toString(), CityTable.NAME.toString() };
		final String selection = CityTable.PROVINCE_ID + " = ?";
		final String sql = SQLiteQueryBuilder.buildQueryString(false, table,
				columns, selection, null, null, null, null);
		final DBUtil dbUtil = DBUtil.getInstance(context);
		SQLiteDatabase db = dbUtil.getReadableDatabase();
		final String selectionArgs[] = { provinceId };
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		return cursor;
	}

	// 更新拒省市和城市
	public static void updateProvincesAndCities(Context context,
			List<Province> newProvinces) {
		final DBUtil dbUtil = DBUtil.getInstance(context);
		SQLiteDatabase db = dbUtil.getWritableDatabase();

		int index = 0;
		
		// 创建所有省的插入sql
		final StringBuffer provinceInsertSql = new StringBuffer();
		// For ProvinceTable this builds INSERT INTO ProvinceTable(REAL_ID, NAME, CAPITAL)
		// values(?, ?, ?): _id is skipped so SQLite assigns it, and index counts written columns
		// so only later ones get a leading comma.
		provinceInsertSql.append("INSERT INTO ").append(
				ProvinceTable.TABLE_NAME);
		final ProvinceTable provinceColumns[] = ProvinceTable.values();
		final int provinceColumnCount = provinceColumns.length;
		index = 0;
		// 结构表的列名
		provinceInsertSql.append("(");
		for (int i = 0; i < provinceColumnCount; i++) {
			if (provinceColumns[i] == ProvinceTable._id) {
				continue;
			}
			if (index > 0) {
				provinceInsertSql.append(", ").append(provinceColumns[i]);
			} else {
				provinceInsertSql.append(provinceColumns[i]);
			}
			index++;
		}
		provinceInsertSql.append(")");
		// 省的值
		provinceInsertSql.append(" values(");
		index = 0;
		for (int i = 0; i < provinceColumnCount; i++) {
			if (provinceColumns[i] == ProvinceTable._id) {
				continue;
			}
			if (index > 0) {
				provinceInsertSql.append(", ?");
			} else {
				provinceInsertSql.append("?");
			}
			index++;
		}
		provinceInsertSql.append(")");
		// 所有省的插入的Statement
		SQLiteStatement provinceInsertStatement = db.compileStatement(provinceInsertSql.toString());
		
		
		// 创建所有市的插入sql
		final StringBuffer cityInsertSql = new StringBuffer();
		// The same pattern yields INSERT INTO CityTable(REAL_ID, NAME, WEATHER_CODE, PROVINCE_ID)
		// values(?, ?, ?, ?).
		cityInsertSql.append("INSERT INTO ").append(CityTable.TABLE_NAME);
		final CityTable cityColumns[] = CityTable.values();
		final int cityColumnCount = cityColumns.length;
		index = 0;
		// 结构表的列名
		cityInsertSql.append("(");
		for (int i = 0; i < cityColumnCount; i++) {
			
			if (cityColumns[i] == CityTable._id) {
				continue;
			}
			if(index > 0){
				cityInsertSql.append(", ").append(cityColumns[i]);
			} else {
				cityInsertSql.append(cityColumns[i]);
			}
			index ++;
		}
		cityInsertSql.append(")");
		// 市的值
		cityInsertSql.append(" values(");
		index = 0;
		for (int i = 0; i < cityColumnCount; i++) {
			if (cityColumns[i] == CityTable._id) {
				continue;
			}
			if(index > 0){
				cityInsertSql.append(", ?");
			} else {
				cityInsertSql.append("?");
			}
			index++;
		}
		cityInsertSql.append(")");
		// 所有市的插入的Statement
		SQLiteStatement cityInsertStatement = db.compileStatement(cityInsertSql.toString());
		
		// Both statements are compiled before the transaction starts and are closed in the finally
		// block whether or not it commits.
		db.beginTransaction();
		
		// Deleting all provinces fires the delete trigger for each row, which also clears their
		// cities, so both tables are rebuilt from newProvinces alone.
		try {
			// 复位省表
			db.delete(ProvinceTable.TABLE_NAME, null, null);
			// 插入省
			for (Province p : newProvinces) {
				// Bind indexes are 1-based and ordinals count _id as 0, so REAL_ID's ordinal 1
				// lands on the first placeholder, NAME's 2 on the second and CAPITAL's 3 on the
				// third; reordering the enum would shift these.
				provinceInsertStatement.bindString(ProvinceTable.REAL_ID.ordinal(), p.id);
				provinceInsertStatement.bindString(ProvinceTable.NAME.ordinal(), p.name);
				provinceInsertStatement.bindString(ProvinceTable.CAPITAL.ordinal(), p.capital);
				long result = provinceInsertStatement.executeInsert();
				// executeInsert returns -1 on failure; throwing skips setTransactionSuccessful, so
				// endTransaction rolls back and the deleted rows come back.
				if(result == -1){
					throw new RuntimeException("Province " + p.id + " insert failed!");
				}
				for (City c : p.cities) {
					cityInsertStatement.bindString(CityTable.REAL_ID.ordinal(), c.id);
					cityInsertStatement.bindString(CityTable.NAME.ordinal(), c.name);
					cityInsertStatement.bindString(CityTable.WEATHER_CODE.ordinal(), c.weatherCode);
					cityInsertStatement.bindString(CityTable.PROVINCE_ID.ordinal(), c.provinceId);
					result = cityInsertStatement.executeInsert();
					if(result == -1){
						throw new RuntimeException("Province " + p.id + " City " + c.id + " insert failed!");
					}
				}
			}
			// Reached only when every insert succeeded; without it endTransaction discards the
			// whole replacement.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			provinceInsertStatement.close();
			cityInsertStatement.close();
		}
		
	}

	/**
	 * Both tables autoincrement _id; PROVINCE_ID references the province REAL_ID column, and the
	 * trigger removes matching cities after each province delete.
	 */
	public static void createTable(SQLiteDatabase db) {
		StringBuffer provinceSql = new StringBuffer();
		provinceSql.append("CREATE TABLE ").append(ProvinceTable.TABLE_NAME)
				.append(" (");
		provinceSql.append(ProvinceTable._id)
				.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		provinceSql.append(ProvinceTable.REAL_ID).append(" TEXT, ");
		provinceSql.append(ProvinceTable.NAME).append(" TEXT NOT NULL, ");
		provinceSql.append(ProvinceTable.CAPITAL).append(" TEXT NOT NULL");
		provinceSql.append(");");
		db.execSQL(provinceSql.toString());

		StringBuffer citySql = new StringBuffer();
		citySql.append("CREATE TABLE ").append(CityTable.TABLE_NAME)
				.append(" (");
		citySql.append(CityTable._id)
				.append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		citySql.append(CityTable.REAL_ID).append(" TEXT, ");
		citySql.append(CityTable.NAME).append(" TEXT NOT NULL, ");
		citySql.append(CityTable.WEATHER_CODE).append(" TEXT NOT NULL, ");
		citySql.append(CityTable.PROVINCE_ID)
				.append(" TEXT NOT NULL REFERENCES ")
				.append(ProvinceTable.TABLE_NAME).append("(")
				.append(ProvinceTable.REAL_ID).append(")");
		citySql.append(");");
		db.execSQL(citySql.toString());

		StringBuffer deleteProvincesTrigger = new StringBuffer();
		deleteProvincesTrigger.append("CREATE TRIGGER ")
				.append(PROVINCE_DELETE_TRIGGER).append(" AFTER DELETE ON ")
				.append(ProvinceTable.TABLE_NAME).append(" BEGIN ");
		deleteProvincesTrigger.append("DELETE FROM ").append(CityTable.TABLE_NAME).append(" WHERE ");
		deleteProvincesTrigger.append(CityTable.PROVINCE_ID).append(" = OLD.").append(ProvinceTable.REAL_ID).append("; END");
		db.execSQL(deleteProvincesTrigger.toString());
	}

	public static void dropTable(SQLiteDatabase db) {
		// Drops the trigger first, then the city table before the province table it references.
		db.execSQL("DROP TRIGGER IF EXISTS " + PROVINCE_DELETE_TRIGGER);
		db.execSQL("DROP TABLE IF EXISTS " + CityTable.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ProvinceTable.TABLE_NAME);
	}

}
