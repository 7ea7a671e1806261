/*
 * Reads and writes content items in one SQLite table obtained through DBUtil, with each
 * ContentTable enum constant standing for one column in declaration order. Queries build a WHERE
 * clause from whichever filters are set and turn the resulting rows into ContentItem objects.
 * Writes compile a positional INSERT with one placeholder per enum constant and fill it through
 * bindStatement, so createTable's column order, the enum order and the bind indexes must stay
 * aligned. The two bulk updates each delete one group of rows and insert the replacement list
 * inside a single transaction, leaving the other rows untouched.
 */
package com.zenvator.fmwayting.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.zenvator.fmwayting.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for querying/updating the contents in db.
 *
 */
public class ContentControl {
	/**
	 * Passes zero level and period so only the id filter applies; returns null when no row
	 * matches.
	 */
	public static ContentItem queryContentById(Context cxt, String id) {
		List<ContentItem> contents = queryContents(cxt, id, null, 0, 0);
		return (contents.size() > 0) ? contents.get(0) : null;
	}

	/**
	 * A filter is added only when it is set: a null or empty id or parentId, and a zero level or
	 * period, are skipped. With no filters the clause stays empty, the builder leaves out WHERE,
	 * and every row is returned. Rows come back ordered by id ascending.
	 */
	public static List<ContentItem> queryContents(Context cxt, String id, String parentId,
			int currentLevel, int playPeriod) {
		List<ContentItem> contents = new ArrayList<ContentItem>();
		String tables = ContentTable.TABLE_NAME;
		String[] projections = null;
		StringBuffer where = new StringBuffer();
		List<String> args = new ArrayList<String>();
		if(!TextUtils.isEmpty(id)) {
			where.append(where.length() > 0 ? " AND " : "").append(ContentTable._ID + "=?");
			args.add(id);
		}
		if(!TextUtils.isEmpty(parentId)) {
			where.append(where.length() > 0 ? " AND " : "").append(ContentTable.PARENT_ID + "=?");
			args.add(parentId);
		}
		// The level is an int and is written straight into the SQL, while the two string filters
		// go through ? arguments.
		if(currentLevel != 0) {
			where.append(where.length() > 0 ? " AND " : "").append(ContentTable.CURRENT_LEVEL + "=" + currentLevel);
		}
		// For example, playPeriod 2 adds (PLAY_PERIOD=2 OR PLAY_PERIOD=0).
		if(playPeriod != 0) {
			// A period of 0 means the content plays in every period
			where.append(where.length() > 0 ? " AND " : "").append("(" + ContentTable.PLAY_PERIOD + "=" + playPeriod + " OR " + ContentTable.PLAY_PERIOD + "=0)");
		}
		// Argument order matches placeholder order because id is appended before parentId in both
		// the clause and the list.
		String[] whereArgs = args.toArray(new String[args.size()]);

		String sortOrder = ContentTable._ID + " ASC";

		DBUtil util = DBUtil.getInstance(cxt);
		SQLiteDatabase db = util.getReadableDatabase();
		String query = SQLiteQueryBuilder.buildQueryString(false, tables, projections, where.toString(),
				null, null, sortOrder, null);
		Cursor cursor = db.rawQuery(query, whereArgs);
		// The cursor is filled and then closed here, so callers only ever receive plain objects.
		if(null != cursor) {
			fillContensWithCursor(contents, cursor);
			cursor.close();
		}
		return contents;
	}

	/**
	 * Columns are looked up by name, so this mapping does not depend on the projection order. An
	 * empty cursor fails moveToFirst and adds nothing to the list.
	 */
	private static void fillContensWithCursor(List<ContentItem> contents, Cursor cursor) {
		if (cursor.moveToFirst()) {
			do {
				ContentItem content = new ContentItem();
				content.id = cursor.getString(cursor.getColumnIndex(ContentTable._ID.toString()));
				content.parentId = cursor.getString(cursor.getColumnIndex(ContentTable.PARENT_ID.toString()));
				content.name = cursor.getString(cursor.getColumnIndex(ContentTable.NAME.toString()));
				content.uri = cursor.getString(cursor.getColumnIndex(ContentTable.URI.toString()));
				content.alarmUri = cursor.getString(cursor.getColumnIndex(ContentTable.ALARM_URI.toString()));
				content.cacheUri = cursor.getString(cursor.getColumnIndex(ContentTable.CACHE_URI.toString()));
				content.iconUri = cursor.getString(cursor.getColumnIndex(ContentTable.ICON_URI.toString()));
				content.currentLevel = cursor.getInt(cursor.getColumnIndex(ContentTable.CURRENT_LEVEL.toString()));
				content.totalLevel = cursor.getInt(cursor.getColumnIndex(ContentTable.TOTAL_LEVEL.toString()));
				content.isTop = cursor.getInt(cursor.getColumnIndex(ContentTable.IS_TOP.toString())) != 0;
				content.wCells = cursor.getInt(cursor.getColumnIndex(ContentTable.W_CELLS.toString()));
				content.hCells = cursor.getInt(cursor.getColumnIndex(ContentTable.H_CELLS.toString()));
				content.downloadEnabled = cursor.getInt(cursor.getColumnIndex(ContentTable.DOWNLOAD_ENABLED.toString())) != 0;
				content.playPeriod = cursor.getInt(cursor.getColumnIndex(ContentTable.PLAY_PERIOD.toString()));
				content.type = cursor.getInt(cursor.getColumnIndex(ContentTable.TYPE.toString()));
				content.random = cursor.getInt(cursor.getColumnIndex(ContentTable.RANDOM.toString())) != 0;

				// parentId and iconUri are nullable columns, and they are turned into empty
				// strings so readers of the item need no null check for them.
				if(content.parentId == null)
					content.parentId = "";
				if(content.iconUri == null)
					content.iconUri = "";
				
				contents.add(content);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Matches on id alone; the item's other fields are ignored.
	 */
	public static void deleteContent(Context cxt, ContentItem content) {
		DBUtil util = DBUtil.getInstance(cxt);
		SQLiteDatabase db = util.getWritableDatabase();
		db.delete(ContentTable.TABLE_NAME, ContentTable._ID + "=?", new String[] { String.valueOf(content.id) });
	}

	public static void insertContent(Context cxt, ContentItem content) {
		DBUtil util = DBUtil.getInstance(cxt);
		SQLiteDatabase db = util.getWritableDatabase();
		// INSERT OR REPLACE overwrites an existing row with the same primary-key id instead of
		// failing.
		StringBuffer insert = new StringBuffer("INSERT OR REPLACE INTO ").append(ContentTable.TABLE_NAME);
		insert.append(" values(");
		// Values are given by position with no column list, so the number of enum constants (16)
		// must equal the table's column count.
		int len = ContentTable.values().length;
		for(int i=0; i < len; i++) {
			insert.append(i > 0 ? ", ?" : "?");
		}
		insert.append(")");

		SQLiteStatement statement = db.compileStatement(insert.toString());
		bindStatement(statement, content);
		statement.executeInsert();
		statement.close();
	}

	public static void updateAllContents(Context cxt, List<ContentItem> contents) {
		DBUtil util = DBUtil.getInstance(cxt);
		SQLiteDatabase db = util.getWritableDatabase();
		// Plain INSERT, unlike insertContent, so a duplicate id makes that insert fail.
		StringBuffer insert = new StringBuffer("INSERT INTO ").append(ContentTable.TABLE_NAME);
		insert.append(" values(");
		int len = ContentTable.values().length;
		for(int i=0; i < len; i++) {
			insert.append(i > 0 ? ", ?" : "?");
		}
		insert.append(")");
		SQLiteStatement statement = db.compileStatement(insert.toString());

		db.beginTransaction();
		try {
			// Replace everything except the local items
			db.delete(ContentTable.TABLE_NAME, ContentTable._ID + " NOT LIKE 'LOCAL_%'", null);
			for(ContentItem content : contents) {
				bindStatement(statement, content);
				if(statement.executeInsert() == -1)
				{
					// Throwing skips setTransactionSuccessful. endTransaction then rolls back the
					// delete together with any rows already inserted, and the table keeps its
					// previous contents.
					throw new RuntimeException("Content " + content.id + " insert failed!");
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			// The statement was compiled before the transaction began and is closed here whether
			// or not the transaction committed.
			statement.close();
		}
	}
	
	/**
	 * Uses the same transactional delete-then-insert as updateAllContents, but only for rows
	 * carrying the local news prefix that fromJsonArrayToLocalNews puts on its ids.
	 */
	public static void updateAllLocalNews(Context cxt, List<ContentItem> contents) {
		DBUtil util = DBUtil.getInstance(cxt);
		SQLiteDatabase db = util.getWritableDatabase();
		StringBuffer insert = new StringBuffer("INSERT INTO ").append(ContentTable.TABLE_NAME);
		insert.append(" values(");
		int len = ContentTable.values().length;
		for(int i=0; i < len; i++) {
			insert.append(i > 0 ? ", ?" : "?");
		}
		insert.append(")");
		SQLiteStatement statement = db.compileStatement(insert.toString());

		db.beginTransaction();
		try {
			// Replace only the local news items
			db.delete(ContentTable.TABLE_NAME, ContentTable._ID + " LIKE '" + ContentItem.LOCAL_NEWS_ID_PREFIX + "%'", null);
			for(ContentItem content : contents) {
				bindStatement(statement, content);
				if(statement.executeInsert() == -1)
				{
					throw new RuntimeException("Content " + content.id + " insert failed!");
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			statement.close();
		}
	}

	/**
	 * SQLite bind indexes start at 1, so each column binds at its enum ordinal plus one: _ID at 1
	 * and RANDOM at 16. Booleans are stored as 1 or 0, which matches the != 0 test used when
	 * reading them back.
	 */
	private static void bindStatement(SQLiteStatement statement, ContentItem content) {
		statement.bindString(ContentTable._ID.ordinal() + 1, content.id);
		statement.bindString(ContentTable.PARENT_ID.ordinal() + 1, content.parentId);
		statement.bindString(ContentTable.NAME.ordinal() + 1, content.name);
		statement.bindString(ContentTable.URI.ordinal() + 1, content.uri);
		statement.bindString(ContentTable.ALARM_URI.ordinal() + 1, content.alarmUri);
		statement.bindString(ContentTable.CACHE_URI.ordinal() + 1, content.cacheUri);
		statement.bindString(ContentTable.ICON_URI.ordinal() + 1, content.iconUri);
		statement.bindLong(ContentTable.CURRENT_LEVEL.ordinal() + 1, content.currentLevel);
		statement.bindLong(ContentTable.TOTAL_LEVEL.ordinal() + 1, content.totalLevel);
		statement.bindLong(ContentTable.IS_TOP.ordinal() + 1, content.isTop ? 1 : 0);
		statement.bindLong(ContentTable.W_CELLS.ordinal() + 1, content.wCells);
		statement.bindLong(ContentTable.H_CELLS.ordinal() + 1, content.hCells);
		statement.bindLong(ContentTable.DOWNLOAD_ENABLED.ordinal() + 1, content.downloadEnabled ? 1
				: 0);
		statement.bindLong(ContentTable.PLAY_PERIOD.ordinal() + 1, content.playPeriod);
		statement.bindLong(ContentTable.TYPE.ordinal() + 1, content.type);
		statement.bindLong(ContentTable.RANDOM.ordinal() + 1, content.random ? 1 : 0);
	}

	/**
	 * Inserts and bindStatement are positional, so the column order here must match the enum
	 * order. The id is the text primary key, which lets INSERT OR REPLACE find the row to replace.
	 */
	public static void createTable(SQLiteDatabase db) {
        db.execSQL(
        		"CREATE TABLE " 
                + ContentTable.TABLE_NAME + " ("
                + ContentTable._ID + " TEXT COLLATE UNICODE PRIMARY KEY, " 
                + ContentTable.PARENT_ID + " TEXT, " 
                + ContentTable.NAME + " TEXT NOT NULL, " 
                + ContentTable.URI + " TEXT NOT NULL, " 
                + ContentTable.ALARM_URI + " TEXT, "
                + ContentTable.CACHE_URI + " TEXT, "
                + ContentTable.ICON_URI + " TEXT, " 
                + ContentTable.CURRENT_LEVEL + " INTEGER, "
                + ContentTable.TOTAL_LEVEL + " INTEGER, " 
                + ContentTable.IS_TOP + " INTEGER, "
                + ContentTable.W_CELLS + " INTEGER, " 
                + ContentTable.H_CELLS + " INTEGER, "
                + ContentTable.DOWNLOAD_ENABLED + " INTEGER, "
                + ContentTable.PLAY_PERIOD + " INTEGER, " 
                + ContentTable.TYPE + " INTEGER, " 
                + ContentTable.RANDOM + " INTEGER);");
	}

	/**
	 * IF EXISTS makes this a no-op when the table is missing.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + ContentTable.TABLE_NAME);
	}
}
