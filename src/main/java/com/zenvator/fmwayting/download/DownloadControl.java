/*
 * Stores download records in DownloadTable and reads them back as DownloadItem objects, all
 * through the shared DBUtil helper. A query takes an array of ContentValues filters: buildWhere
 * turns each filter into an AND of conditions, the filters are joined with OR, and rows come back
 * sorted by creation time ascending, which queryLastDownload relies on. insert and update share
 * one item-to-values mapping, and fillItemsWithCursor and findAll share one values-to-item
 * mapping, so createTable's columns and all four must stay in step. DBUtil.onCreate calls
 * createTable when the database is first built.
 */
package com.zenvator.fmwayting.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.zenvator.fmwayting.db.DBUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadControl {
	/**
	 * These filter keys are not columns: buildWhere turns them into a half-open range on
	 * CREATE_TIME or DOWNLOAD_TIME, with the lower bound included and the upper bound excluded.
	 * For example, FROM_CREATE_TIME=100 with TO_CREATE_TIME=200 gives CREATE_TIME>=100 AND
	 * CREATE_TIME<200.
	 */
	public static final String FROM_CREATE_TIME = "FROM_CREATE_TIME";
	public static final String TO_CREATE_TIME = "TO_CREATE_TIME";
	public static final String FROM_DOWNLAD_TIME = "FROM_DOWNLAD_TIME";
	public static final String TO_DOWNLAD_TIME = "TO_DOWNLAD_TIME";

	/**
	 * Several rows can share a URL, and query sorts them by ascending creation time. Taking the
	 * last element therefore returns the one with the largest creation time; with no match the
	 * result is null.
	 */
	public static DownloadItem queryLastDownload(Context context, String url) {
		ContentValues con = new ContentValues();
		con.put(DownloadTable.URL.toString(), url);

		List<DownloadItem> items = query(context, new ContentValues[] { con });

		return items.size() > 0 ? items.get(items.size() - 1) : null;
	}

	/**
	 * Each filter becomes a parenthesised group and the groups are joined with OR, so {URL='a'}
	 * and {_ID=3} give (URL='a') OR (_ID=3). With a null array the where text stays empty,
	 * SQLiteQueryBuilder adds no WHERE, and all rows are returned. Values are written straight
	 * into the SQL text, so rawQuery gets no bound arguments.
	 */
	public static List<DownloadItem> query(Context context, ContentValues[] conArrs) {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

		String tableName = DownloadTable.TABLE_NAME;

		String[] columns = null;

		StringBuffer where = new StringBuffer();
		if (conArrs != null) {
			for (ContentValues con : conArrs) {
				where.append(where.length() > 0 ? " OR " : "");

				where.append("(" + buildWhere(con) + ")");
			}

		}

		String groupBy = null;
		String having = null;
		String orderBy = DownloadTable.CREATE_TIME + " ASC";
		String limit = null;

		String sql = SQLiteQueryBuilder.buildQueryString(false, tableName, columns, where.toString(), groupBy,
				having, orderBy, limit);

		DBUtil db = DBUtil.getInstance(context);

		SQLiteDatabase sd = db.getReadableDatabase();

		Cursor c = sd.rawQuery(sql, null);

		// The cursor is closed right after copying, so the returned items do not depend on it.
		if (c != null) {
			fillItemsWithCursor(c, items);
			c.close();
		}

		return items;

	}

	/**
	 * Copies every row into a new DownloadItem, looking up each column by its enum name. Integer
	 * flags read as true when non-zero, which matches how booleans are written.
	 */
	private static void fillItemsWithCursor(Cursor c, ArrayList<DownloadItem> items) {
		if (c.moveToFirst()) {
			do {
				DownloadItem i = new DownloadItem();
				i.id = c.getInt(c.getColumnIndex(DownloadTable._ID.toString()));
				i.url = c.getString(c.getColumnIndex(DownloadTable.URL.toString()));
				i.path = c.getString(c.getColumnIndex(DownloadTable.PATH.toString()));
				i.tempPath = c.getString(c.getColumnIndex(DownloadTable.TEMP_PATH.toString()));
				i.length = c.getLong(c.getColumnIndex(DownloadTable.LENGTH.toString()));
				i.current = c.getLong(c.getColumnIndex(DownloadTable.CURRENT.toString()));
				i.mimeType = c.getString(c.getColumnIndex(DownloadTable.MIMETYPE.toString()));
				i.etag = c.getString(c.getColumnIndex(DownloadTable.ETAG.toString()));
				i.createTime = c.getLong(c.getColumnIndex(DownloadTable.CREATE_TIME.toString()));
				i.hasDownload = c.getInt(c.getColumnIndex(DownloadTable.HAS_DOWNLOAD.toString())) != 0;
				i.downloadTime = c.getLong(c.getColumnIndex(DownloadTable.DOWNLOAD_TIME.toString()));
				i.isCache = c.getInt(c.getColumnIndex(DownloadTable.IS_CACHE.toString())) != 0;

				items.add(i);

			} while (c.moveToNext());
		}
	}

	/**
	 * Checks the known keys in a fixed order and joins the ones present with AND; the
	 * where.length() test puts AND only between conditions. Any other key is ignored. Boolean
	 * filters are compared as 1 or 0, the form the stored flags take.
	 */
	private static String buildWhere(ContentValues con) {
		StringBuffer where = new StringBuffer();

		if (con.containsKey(DownloadTable._ID.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			int value = con.getAsInteger(DownloadTable._ID.toString());
			where.append(buildCondition(DownloadTable._ID.toString(), value, false));
		}

		if (con.containsKey(DownloadTable.URL.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			String url = con.getAsString(DownloadTable.URL.toString());
			where.append(buildCondition(DownloadTable.URL.toString(), url, true));
		}

		if (con.containsKey(DownloadTable.PATH.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			String path = con.getAsString(DownloadTable.PATH.toString());
			where.append(buildCondition(DownloadTable.PATH.toString(), path, true));
		}

		if (con.containsKey(DownloadTable.TEMP_PATH.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			String tempPath = con.getAsString(DownloadTable.TEMP_PATH.toString());
			where.append(buildCondition(DownloadTable.TEMP_PATH.toString(), tempPath, true));
		}

		if (con.containsKey(DownloadTable.CREATE_TIME.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			long createTime = con.getAsLong(DownloadTable.CREATE_TIME.toString());
			where.append(buildCondition(DownloadTable.CREATE_TIME.toString(), createTime, false));
		}

		if (con.containsKey(FROM_CREATE_TIME)) {
			where.append(where.length() > 0 ? " AND " : "");
			long createTime = con.getAsLong(FROM_CREATE_TIME);
			where.append(DownloadTable.CREATE_TIME.toString() + ">=" + createTime);
		}

		if (con.containsKey(TO_CREATE_TIME)) {
			where.append(where.length() > 0 ? " AND " : "");
			long createTime = con.getAsLong(TO_CREATE_TIME);
			where.append(DownloadTable.CREATE_TIME.toString() + "<" + createTime);
		}

		if (con.containsKey(DownloadTable.HAS_DOWNLOAD.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			boolean hasDownload = con.getAsBoolean(DownloadTable.HAS_DOWNLOAD.toString());
			where.append(buildCondition(DownloadTable.HAS_DOWNLOAD.toString(), hasDownload ? 1 : 0, false));
		}

		if (con.containsKey(DownloadTable.DOWNLOAD_TIME.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			long downladTime = con.getAsLong(DownloadTable.DOWNLOAD_TIME.toString());
			where.append(buildCondition(DownloadTable.DOWNLOAD_TIME.toString(), downladTime, false));
		}

		if (con.containsKey(FROM_DOWNLAD_TIME)) {
			where.append(where.length() > 0 ? " AND " : "");
			long downladTime = con.getAsLong(FROM_DOWNLAD_TIME);
			where.append(DownloadTable.DOWNLOAD_TIME.toString() + ">=" + downladTime);
		}

		if (con.containsKey(TO_DOWNLAD_TIME)) {
			where.append(where.length() > 0 ? " AND " : "");
			long downladTime = con.getAsLong(TO_DOWNLAD_TIME);
			where.append(DownloadTable.DOWNLOAD_TIME.toString() + "<" + downladTime);
		}

		if (con.containsKey(DownloadTable.IS_CACHE.toString())) {
			where.append(where.length() > 0 ? " AND " : "");
			boolean isCache = con.getAsBoolean(DownloadTable.IS_CACHE.toString());
			where.append(buildCondition(DownloadTable.IS_CACHE.toString(), isCache ? 1 : 0, false));
		}

		return where.toString();
	}

	/**
	 * Builds key=value. String values are quoted with every single quote doubled, so it's becomes
	 * 'it''s'; other values are appended in their toString form.
	 */
	private static String buildCondition(String key, Object value, boolean isString) {
		StringBuffer selection = new StringBuffer();
		selection.append(key + "=");

		if (isString) {
			selection.append("'");
			selection.append(value.toString().replace("'", "''"));
			selection.append("'");
		} else {
			selection.append(value);
		}

		return selection.toString();
	}

	/**
	 * Writes a new row without _ID, so AUTOINCREMENT assigns it. The row id that insert returns is
	 * discarded, and the item's id field is left as it was. A null item is ignored.
	 */
	public static void insert(Context context, DownloadItem downloadItem) {
		if (downloadItem == null) {
			return;
		}

		DBUtil db = DBUtil.getInstance(context);

		SQLiteDatabase sd = db.getWritableDatabase();

		sd.insert(DownloadTable.TABLE_NAME, null, createContentValuesWithDownloadItem(downloadItem, false));
	}

	/**
	 * Uses replace with the item's id included. An existing row with that _ID is replaced by the
	 * new values; if there is none, a new row with that id is inserted.
	 */
	public static void update(Context context, DownloadItem downloadItem) {
		if (downloadItem == null) {
			return;
		}

		DBUtil db = DBUtil.getInstance(context);

		SQLiteDatabase sd = db.getWritableDatabase();

		sd.replace(DownloadTable.TABLE_NAME, null, createContentValuesWithDownloadItem(downloadItem, true));
	}

	/**
	 * needId decides whether _ID is included: insert leaves it out, while update keeps it so
	 * replace can match the row. Booleans are stored as 1 or 0, which the readers turn back with
	 * != 0. typeName, isCacheByUser, isDownload and typeId have no columns and are not stored.
	 */
	private static ContentValues createContentValuesWithDownloadItem(DownloadItem downloadItem, boolean needId) {
		ContentValues value = new ContentValues();

		if (needId) {
			value.put(DownloadTable._ID.toString(), downloadItem.id);
		}

		value.put(DownloadTable.URL.toString(), downloadItem.url);
		value.put(DownloadTable.PATH.toString(), downloadItem.path);
		value.put(DownloadTable.TEMP_PATH.toString(), downloadItem.tempPath);
		value.put(DownloadTable.LENGTH.toString(), downloadItem.length);
		value.put(DownloadTable.CURRENT.toString(), downloadItem.current);
		value.put(DownloadTable.MIMETYPE.toString(), downloadItem.mimeType);
		value.put(DownloadTable.ETAG.toString(), downloadItem.etag);
		value.put(DownloadTable.CREATE_TIME.toString(), downloadItem.createTime);
		value.put(DownloadTable.HAS_DOWNLOAD.toString(), downloadItem.hasDownload);
		value.put(DownloadTable.DOWNLOAD_TIME.toString(), downloadItem.downloadTime);
		value.put(DownloadTable.IS_CACHE.toString(), downloadItem.isCache);

		return value;
	}

	/**
	 * Deletes the row whose _ID equals the item's id, passed as a bound argument. The local and
	 * temporary files are removed only when deleteFile is set and at least one row was deleted.
	 * Empty paths are skipped, and the result of File.delete is not checked.
	 */
	public static void delete(Context context, DownloadItem downloadItem, boolean deleteFile) {
		if (downloadItem == null) {
			return;
		}

		DBUtil db = DBUtil.getInstance(context);

		SQLiteDatabase sd = db.getWritableDatabase();

		String whereClause = DownloadTable._ID + "=?";
		String[] whereArgs = new String[] { "" + downloadItem.id };

		int result = sd.delete(DownloadTable.TABLE_NAME, whereClause, whereArgs);

		if (result > 0 && deleteFile) {
			if (!TextUtils.isEmpty(downloadItem.path)) {
				File file = new File(downloadItem.path);
				file.delete();
			}

			if (!TextUtils.isEmpty(downloadItem.tempPath)) {
				File temp = new File(downloadItem.tempPath);
				temp.delete();
			}
		}
	}

	/**
	 * Column names are the DownloadTable constant names, so renaming an enum constant renames the
	 * column both here and in every query.
	 */
	public static void createTable(SQLiteDatabase db) {
		StringBuffer ddl = new StringBuffer();
		ddl.append("CREATE TABLE " + DownloadTable.TABLE_NAME + " (");
		ddl.append(DownloadTable._ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		ddl.append(DownloadTable.URL + " TEXT, ");
		ddl.append(DownloadTable.PATH + " TEXT, ");
		ddl.append(DownloadTable.TEMP_PATH + " TEXT, ");
		ddl.append(DownloadTable.LENGTH + " LONG, ");
		ddl.append(DownloadTable.CURRENT + " LONG, ");
		ddl.append(DownloadTable.MIMETYPE + " TEXT, ");
		ddl.append(DownloadTable.ETAG + " TEXT, ");
		ddl.append(DownloadTable.CREATE_TIME + " LONG, ");
		ddl.append(DownloadTable.HAS_DOWNLOAD + " INTEGER, ");
		ddl.append(DownloadTable.DOWNLOAD_TIME + " LONG, ");
		ddl.append(DownloadTable.IS_CACHE + " INTEGER");
		ddl.append(");");

		db.execSQL(ddl.toString());

	}

	/**
	 * Reads every row with no filter and no sort, unlike query, so the order is whatever SQLite
	 * returns. Its column mapping repeats fillItemsWithCursor and must be kept the same.
	 */
	public static ArrayList<DownloadItem> findAll(Context context) {

		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();

		DBUtil db = DBUtil.getInstance(context);

		SQLiteDatabase sd = db.getReadableDatabase();

		Cursor c = sd.query(DownloadTable.TABLE_NAME, null, null, null, null, null, null);

		while (c.moveToNext()) {
			DownloadItem i = new DownloadItem();
			i.id = c.getInt(c.getColumnIndex(DownloadTable._ID.toString()));
			i.url = c.getString(c.getColumnIndex(DownloadTable.URL.toString()));
			i.path = c.getString(c.getColumnIndex(DownloadTable.PATH.toString()));
			i.tempPath = c.getString(c.getColumnIndex(DownloadTable.TEMP_PATH.toString()));
			i.length = c.getLong(c.getColumnIndex(DownloadTable.LENGTH.toString()));
			i.current = c.getLong(c.getColumnIndex(DownloadTable.CURRENT.toString()));
			i.mimeType = c.getString(c.getColumnIndex(DownloadTable.MIMETYPE.toString()));
			i.etag = c.getString(c.getColumnIndex(DownloadTable.ETAG.toString()));
			i.createTime = c.getLong(c.getColumnIndex(DownloadTable.CREATE_TIME.toString()));
			i.hasDownload = c.getInt(c.getColumnIndex(DownloadTable.HAS_DOWNLOAD.toString())) != 0;
			i.downloadTime = c.getLong(c.getColumnIndex(DownloadTable.DOWNLOAD_TIME.toString()));
			i.isCache = c.getInt(c.getColumnIndex(DownloadTable.IS_CACHE.toString())) != 0;
			items.add(i);
		}
		c.close();

		return items;

	}

}
