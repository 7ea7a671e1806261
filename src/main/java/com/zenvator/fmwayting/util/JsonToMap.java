/*
 * Turns JSON object text into nested Java maps and lists by recursive descent; parse errors are
 * printed, not thrown.
 */
package com.zenvator.fmwayting.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToMap {
	/**
	 * Puts the keys of a JSON object into map: objects become maps, arrays lists of maps, every
	 * other value its text. Text that is not a JSON object leaves the map as it is.
	 */
	public Map<String, Object> jsonToMapWithArray(String json, Map<String, Object> map) {
		try {
			// The map is filled in place and also returned, so a caller can pass a prefilled map;
			// a key the JSON also has is overwritten.
			fill(new JSONObject(json), map);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	private static void fill(JSONObject obj, Map<String, Object> map) throws JSONException {
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = obj.get(key);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < array.length(); i++) {
					Map<String, Object> item = new HashMap<String, Object>();
					// Elements that are not objects, such as numbers or strings, still add an
					// empty map, so the list keeps the array's length: [1,{"a":2}] gives [{},
					// {a=2}].
					JSONObject element = array.optJSONObject(i);
					if (element != null) {
						fill(element, item);
					}
					list.add(item);
				}
				map.put(key, list);
			} else if (value instanceof JSONObject) {
				Map<String, Object> child = new HashMap<String, Object>();
				fill((JSONObject) value, child);
				map.put(key, child);
			} else {
				// Numbers, booleans and JSON null all become text: {"n":1,"b":true} stores "1" and
				// "true", and JSONObject.NULL becomes "null".
				map.put(key, String.valueOf(value));
			}
		}
	}
}
