/*
 * A Parcelable holder for one city's ids, name and weather code, so a city can be passed between
 * Android components in a Bundle or Intent.
 */
package com.zenvator.fmwayting.region;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city as CityTable stores it; id is the city's real id, provinceId its province's.
 */
public class City implements Parcelable {
	public String id;
	public String name;
	public String weatherCode;
	public String provinceId;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(weatherCode);
		dest.writeString(provinceId);
	}

	/**
	 * Reads the four strings in the order writeToParcel wrote them; changing one order without the
	 * other puts values into the wrong fields.
	 */
	public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
		public City createFromParcel(Parcel source) {
			City c = new City();
			c.id = source.readString();
			c.name = source.readString();
			c.weatherCode = source.readString();
			c.provinceId = source.readString();
			return c;
		}

		public City[] newArray(int size) {
			return new City[size];
		}
	};
}
