/*
 * Holds one city's weather forecast parsed from a JSON object with a weatherinfo member, read from
 * a string or a file, and passed between components as a Parcelable. Each array has MAX_DAYS slots
 * except temps, which has one. date is set to the creation time, and that time decides both which
 * day index matches and whether the night or day image is chosen during parsing.
 */
package com.zenvator.fmwayting.region;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenvator.fmwayting.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather implements Parcelable {
	public static final int MAX_DAYS = 1;	//获取的天气预报时长，目前为1天
	
	public final static String PREF_WEATHER_SAVE = "WEATHER_SAVE";
	
	public String cityId;
	public String cityName;
	/**
	 * Creation time, used by fromJsonString for the day or night image choice and by getIndex as
	 * day 0.
	 */
	public long date = System.currentTimeMillis();
	public final String temps[] = new String[1];
	public final String contents[] = new String[MAX_DAYS];
	public final String imgs[] = new String[MAX_DAYS];

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cityId);
		dest.writeString(cityName);
		dest.writeLong(date);
		dest.writeStringArray(temps);
		dest.writeStringArray(contents);
		dest.writeStringArray(imgs);
	}

	public static final Parcelable.Creator<Weather> CREATOR = new Parcelable.Creator<Weather>() {
		public Weather createFromParcel(Parcel source) {
			Weather w = new Weather();
			w.cityId = source.readString();
			w.cityName = source.readString();
			w.date = source.readLong();
			// Reads into the existing fixed-length arrays, so the written array lengths must equal
			// the ones allocated here.
			source.readStringArray(w.temps);
			source.readStringArray(w.contents);
			source.readStringArray(w.imgs);
			return w;
		}

		public Weather[] newArray(int size) {
			return new Weather[size];
		}
	};

	/**
	 * 
	 * @param time
	 * @return [0, MAX_DAYS), or -1 if no day matches
	 */
	public int getIndex(long time) {
		// Only times within 24 hours either side of date are checked, then matched by day of
		// month: with date at 10:00 on the 5th, 23:00 the same day gives 0 and 08:00 on the 6th
		// gives -1.
		long disValue = time - this.date;
		if (disValue >= -1 * 24 * 3600 * 1000L
				&& disValue <= 1 * 24 * 3600 * 1000L) {
			Calendar c1 = Calendar.getInstance();
			c1.setTimeInMillis(time);
			for (int i = 0; i < MAX_DAYS; i++) {
				Calendar c2 = Calendar.getInstance();
				c2.setTimeInMillis(this.date + i * 24 * 3600 * 1000L);
				if (c2.get(Calendar.DAY_OF_MONTH) == c1
						.get(Calendar.DAY_OF_MONTH)) {
					return i;
				}
			}
			return -1;

		} else {
			return -1;
		}
	}

	/**
	 * Hours 20 through 23 and 0 through 6 count as night: 6 gives true, 7 and 19 give false, 20
	 * gives true.
	 */
	public static boolean isNight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		return !(hour < 20 && hour > 6);
	}

	private static final String WEATHER_URL = "http://radio.fmservice.example/servlet/WeatherServlet?weathercode=xxxxxxxxx";
	private static final String WEATHER_ID_TMP = "xxxxxxxxx";

	/**
	 * Substitutes the weather code for every occurrence of the placeholder token in the URL
	 * template.
	 */
	public static String getWeatherUrlById(String weatherId) {
		return WEATHER_URL.replace(WEATHER_ID_TMP, weatherId);
	}
	
	/**
	 * Returns null when the file cannot be read or is empty, and otherwise whatever fromJsonString
	 * yields.
	 */
	public static Weather getWeatherFromJsonFile(File jsonFile){
		Weather w = null;
		
		String jsonString = getJsonStringFromFile(jsonFile);
		if(!TextUtils.isEmpty(jsonString)){
			w = fromJsonString(jsonString);
		}
		
		return w;
	}

	private interface WeatherJsonTag {
		public static final String WEATHER_INFO = "weatherinfo";
		public static final String CITY_ID = "cityid";
		public static final String CITY = "city";
		public static final String TEMP1 = "temp1";
		public static final String TEMP2 = "temp2";
		public static final String WEATHER = "weather";
		public static final String IMG1= "img1";
		public static final String IMG2 = "img2";
	}

	/**
	 * Returns null for empty input, malformed JSON or a missing weatherinfo object; missing keys
	 * inside it become empty strings.
	 */
	public static Weather fromJsonString(String jsonString) {
		Weather w = null;

		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject json = new JSONObject(jsonString);
				JSONObject weatherJson = json.optJSONObject(WeatherJsonTag.WEATHER_INFO);
				if (weatherJson != null) {
					w = new Weather();
					w.cityId = weatherJson.optString(WeatherJsonTag.CITY_ID);
					w.cityName = weatherJson.optString(WeatherJsonTag.CITY);
					for (int i = 0; i < w.temps.length; i++) {
						// Each temps entry joins temp1 and temp2 with " - ", so 10 and 2 give "10
						// - 2".
						w.temps[i] = weatherJson.optString(WeatherJsonTag.TEMP1) + " - " + weatherJson.optString(WeatherJsonTag.TEMP2);
					}
					for (int i = 0; i < w.contents.length; i++) {
						w.contents[i] = weatherJson.optString(WeatherJsonTag.WEATHER);
					}
					boolean isNight = isNight(w.date);
					final String DAY_PREFIX = "d";
					final String NIGHT_PREFIX = "n";
					String nightOrDay = isNight ? NIGHT_PREFIX : DAY_PREFIX;
					for (int i = 0; i < w.imgs.length; i++) {
						String img1 = weatherJson.optString(WeatherJsonTag.IMG1);
						String img2 = weatherJson.optString(WeatherJsonTag.IMG2);
						// At night img1 is kept if it starts with n, otherwise img2 is used; by
						// day the same test uses d.
						if (img1.startsWith(nightOrDay)) {
							w.imgs[i] = img1;
						} else {
							w.imgs[i] = img2;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return w;
	}

	private static String getJsonStringFromFile(File file) {
		String result = null;
		BufferedInputStream bufis = null;
		try {
			bufis = new BufferedInputStream(new FileInputStream(file));
			// Sizes the buffer to the file length and decodes the bytes as UTF-8; an I/O failure
			// prints its trace and leaves the result null.
			byte buffer[] = new byte[(int)file.length()];
			bufis.read(buffer);
			result = new String(buffer, "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utility.close(bufis);
		}
		return result;
	}
	
	public static int getWeatherPictureId(Weather w, long period){
		w.getIndex(period);
		return 0;
	}
}
