/*
 * Holds one content entry as public fields that mirror the columns ContentControl stores, plus
 * in-memory UI flags and download progress that are never written to the table. Static helpers
 * turn server JSON into flat lists of items. Nested Objects arrays are walked depth-first so each
 * parent comes before its children, and a separate variant rewrites entries as local news with
 * prefixed ids. Other helpers read a JSON file of name/url entries into maps or into a list of
 * URLs.
 */
package com.zenvator.fmwayting.content;

import android.content.Context;

import com.zenvator.fmwayting.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bean for a content item.
 * 
 */
public class ContentItem {
	public static final String PREF_SLEEP_CONTENT_CHOOSE = "SLEEP_CONTENT_CHOOSE";
	
	/**
	 * PERIOD_ALL is the 0 that ContentControl.queryContents always matches alongside the requested
	 * period.
	 */
	public static final int PERIOD_ALL = 0;
	public static final int PERIOD_WAKE = 1;
	public static final int PERIOD_SLEEP = 2;
	public static final String DEFAULT_WAKE_CONTENT = "0101";
	public static final String DEFAULT_SLEEP_CONTENT = "0302";

	public static final int TYPE_LOCAL_ONLY = 0;
	public static final int TYPE_LOCAL_ELSE_SERVER = 1;
	public static final int TYPE_SERVER_ELSE_LOCAL = 2;
	public static final int TYPE_SERVER_ONLY = 3;

	// ID prefix of custom collect items.
	public static final String CUSTOM_CONTENT_ID_PREFIX = "M";
	/**
	 * Both local prefixes begin with LOCAL_, which is the pattern updateAllContents keeps when it
	 * replaces server content.
	 */
	public static final String LOCAL_MUSIC_ID_PREFIX = "LOCAL_MUSIC_ID_PREFIX_";
	public static final String LOCAL_NEWS_ID_PREFIX = "LOCAL_NEWS_ID_PREFIX_";

	/**
	 * String fields default to empty rather than null, so a freshly built item can be bound with
	 * bindString.
	 */
	public String id = "";
	public String parentId = "";
	public String name = "";
	public String uri = "";
	public String alarmUri = "";
	public String cacheUri = "";
	public String iconUri = "";

	public int currentLevel;
	public int totalLevel;
	public boolean isTop;
	public int wCells;
	public int hCells;
	public boolean downloadEnabled;
	public int playPeriod;
	public int type;
	public boolean random;
	
	/**
	 * These flags and downloadProgress are in-memory state only; ContentControl neither stores nor
	 * reads them.
	 */
	public boolean status_selected = false;		//选中了吗？
	public boolean status_prepareCache = false;	//正在准备缓存
	public boolean statuc_select4Caching = false;	//准备缓存
	public boolean status_caching = false;		//正在缓存
	public boolean status_cached = false;		//已缓存
	public boolean status_audition = false;		//正在试听
	public boolean status_preSelect = false;	//预选中的
	public boolean status_edit = false;			//修编的对象
	
	public int downloadProgress;

	/**
	 * True while the item is above the deepest level: level 1 of 2 has children, level 2 of 2 does
	 * not.
	 */
	public boolean hasChildren() {
		return currentLevel < totalLevel;
	}

	/**
	 * A null array gives an empty list, and top-level items get an empty parentId.
	 */
	public static List<ContentItem> fromJsonArray(JSONArray contentArray) {
		List<ContentItem> result = new ArrayList<ContentItem>();
		if (contentArray == null) {
			return result;
		}
		fillContentsWithJSONArray(result, contentArray, "");
		return result;
	}
	
	public static List<ContentItem> fromJsonArrayToLocalNews(JSONArray localContentArray) {
		List<ContentItem> result = new ArrayList<ContentItem>();
		if (localContentArray == null) {
			return result;
		}
		fillContentsWithJSONArray2LocalNews(result, localContentArray, "");
		return result;
	}

	/**
	 * Flattens the tree recursively in pre-order. For example, [{id:a,Objects:[{id:b}]}] yields a
	 * with parentId "" and then b with parentId a. A bare nested array is flattened under the
	 * current parentId, and elements of any other type are skipped.
	 */
	private static void fillContentsWithJSONArray(List<ContentItem> contentItems,
			JSONArray jArray, String parentId) {
		int length = jArray.length();
		for (int i = 0; i < length; i++) {
			Object object = jArray.opt(i);
			if (object instanceof JSONObject) {
				JSONObject jObject = (JSONObject) object;
				ContentItem content = new ContentItem();
				content.id = jObject.optString("id", "");
				content.parentId = parentId;
				content.name = jObject.optString("name", "");
				content.uri = jObject.optString("url", "");
				content.alarmUri = jObject.optString("clockurl", "");
				content.cacheUri = jObject.optString("cacheurl", "");
				content.iconUri = jObject.optString("icon", "");
				content.currentLevel = jObject.optInt("level", 1);
				content.totalLevel = jObject.optInt("totalLevel", 1);
				content.isTop = jObject.optInt("top", 0) != 0;
				content.wCells = jObject.optInt("w", 1);
				content.hCells = jObject.optInt("h", 1);
				content.downloadEnabled = jObject.optInt("download", 1) != 0;
				// ctype is shifted down by one into the PERIOD_ constants: the default 1 becomes
				// PERIOD_ALL, and 3 becomes PERIOD_SLEEP.
				content.playPeriod = jObject.optInt("ctype", 1) - 1;
				content.type = jObject.optInt("playtype", 1);
				content.random = jObject.optInt("random", 0) != 0;
				contentItems.add(content);
				Object subArray = jObject.opt("Objects");
				if (subArray instanceof JSONArray) {
					fillContentsWithJSONArray(contentItems, (JSONArray) subArray, content.id);
				}
			} else if (object instanceof JSONArray) {
				fillContentsWithJSONArray(contentItems, (JSONArray) object, parentId);
			}
		}
	}
	
	/**
	 * ‘云端‘ to ’本地‘
	 */
	private static void fillContentsWithJSONArray2LocalNews(List<ContentItem> contentItems, JSONArray jArray, String parentId){
		int length = jArray.length();
		for (int i = 0; i < length; i++) {
			Object object = jArray.opt(i);
			if (object instanceof JSONObject) {
				JSONObject jObject = (JSONObject) object;
				ContentItem content = new ContentItem();
				// Appending the array index keeps ids distinct when the server id repeats within
				// one array; for example, id 7 at index 2 gives LOCAL_NEWS_ID_PREFIX_72.
				content.id = LOCAL_NEWS_ID_PREFIX + jObject.optString("id", "") + i;
				// Every item gets this same fixed parent, nested items included.
				content.parentId = "01";
				content.name = jObject.optString("name", "");
				content.uri = jObject.optString("url", "");
				content.alarmUri = jObject.optString("clockurl", "");
				content.cacheUri = jObject.optString("cacheurl", "");
				content.iconUri = jObject.optString("icon", "");
				content.currentLevel = jObject.optInt("level", 1);
				content.totalLevel = jObject.optInt("totalLevel", 1);
				content.isTop = jObject.optInt("top", 0) != 0;
				content.wCells = jObject.optInt("w", 1);
				content.hCells = jObject.optInt("h", 1);
				content.downloadEnabled = jObject.optInt("download", 1) != 0;
				// Always PERIOD_WAKE whatever ctype says, and playtype defaults to
				// TYPE_SERVER_ONLY instead of the 1 used for server items.
				content.playPeriod = 1;
				content.type = jObject.optInt("playtype", 3);
				content.random = jObject.optInt("random", 0) != 0;
				contentItems.add(content);
				Object subArray = jObject.opt("Objects");
				if (subArray instanceof JSONArray) {
					fillContentsWithJSONArray2LocalNews(contentItems, (JSONArray) subArray,"01");
				}
			} else if (object instanceof JSONArray) {
				fillContentsWithJSONArray2LocalNews(contentItems, (JSONArray) object, "01");
			}
		}
	}
	
	/**
	 * Expects a top-level array of objects, each with a required name and url. A missing field or
	 * a non-object element raises JSONException, which ends the loop and returns the maps
	 * collected so far. A missing file gives an empty list.
	 */
	public static ArrayList<HashMap<String,String >> getContentListFromJsonFile(File jsonFile){
		ArrayList<HashMap<String,String >> contentList = new ArrayList<HashMap<String,String >>();
		try{
			FileInputStream jsonStream = new FileInputStream(jsonFile);
			String jsonString = Utility.streamToString(jsonStream);
			JSONArray array = new JSONArray(jsonString);
			int count = array.length();
			for(int index=0;index<count;index++){
				HashMap<String,String> map = new HashMap<String,String>();
				JSONObject jsonObj = array.getJSONObject(index);
				String name = jsonObj.getString("name");
				String url = jsonObj.getString("url");
				
				// "type" is optional
				try {
					String type = jsonObj.getString("type");
					map.put("type", type);
				} catch (Exception e) {
				}
				
				map.put("name", name);
				map.put("url", url);
				contentList.add(map);
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(JSONException e){
			e.printStackTrace();
		}
		return contentList;
	}
	/**
	 * URLs come out in file order, one for each entry that parsed.
	 */
	public static ArrayList<String> getUriListFromJsonFile(File jsonFile){
		ArrayList<HashMap<String,String>> contentList = getContentListFromJsonFile(jsonFile);
		ArrayList<String> uriList = new ArrayList<String>();
		for(HashMap<String,String> map : contentList ){
			uriList.add(map.get("url"));
		}
		return uriList;
	}

	public static String processAlarmUrl(Context cxt, String alarmUrl) {
		return null;
	}

	public static String processAlarmUrl(Context cxt, String alarmUrl, String cache) {
		String playUrl = alarmUrl;
		if (Utility.isUrl(alarmUrl)) {
			playUrl = alarmUrl;
		}

		return playUrl;
	}

	public static ContentItem getCustomItem(Context cxt) {
		return null;
	}
	
	public static ContentItem getLocalMusicItem(Context cxt) {
		ContentItem customItem = new ContentItem();
		return customItem;
	}

	/**
	 * Prints only five identifying fields, each on its own line.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("this.alarmUri: ").append(this.alarmUri).append("\n");
		sb.append("this.cacheUri: ").append(this.cacheUri).append("\n");
		sb.append("this.name: ").append(this.name).append("\n");
		sb.append("this.id: ").append(this.id).append("\n");
		sb.append("this.parentId: ").append(this.parentId).append("\n");
		return sb.toString();
	}
}
