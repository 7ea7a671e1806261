/*
 * Holds one province with its cities, built either from a JSON array of province objects or by
 * unparcelling. writeToParcel and CREATOR must keep the same field order: id, name, capital, then
 * a city count followed by each City as a parcelable.
 */
package com.zenvator.fmwayting.region;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Province implements Parcelable{
    public String id;
    public String name;
    public String capital;
    /**
     * Final, so both the parcel creator and the JSON parser fill this same list in place.
     */
    public final ArrayList<City> cities = new ArrayList<City>();


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(capital);
        dest.writeInt(cities.size());
        for (City c : cities){
            dest.writeParcelable(c, flags);
        }
    }

    public static final Parcelable.Creator<Province> CREATOR =
            new Parcelable.Creator<Province>() {
        public Province createFromParcel(Parcel source) {
        	Province p = new Province();
            p.id = source.readString();
            p.name = source.readString();
            p.capital = source.readString();
            int cityCount = source.readInt();
            for(int i=0; i<cityCount; i++){
            	// Resolves each City with this class's loader, reading exactly as many entries as
            	// the count written before them.
            	City city = source.readParcelable(Province.class.getClassLoader());
            	p.cities.add(city);
            }
            return p;
        }
        
        public Province[] newArray(int size) {
            return new Province[size];
        }
    };

	/**
	 * Returns an empty list for a null array and skips any element that is not a JSON object;
	 * missing string keys become empty strings, and a missing or non-array citys value leaves the
	 * city list empty.
	 */
	public static List<Province> fromJsonArray(JSONArray jsonArray) {
		
		List<Province> result = new ArrayList<Province>();
		
		if(jsonArray != null){
			final int count = jsonArray.length();
			for(int i=0; i<count; i++){
				Object obj = jsonArray.opt(i);
				if(obj instanceof JSONObject){
					JSONObject json = (JSONObject)obj;
					Province p = new Province();
					p.id = json.optString("provinceid", "");
					p.name = json.optString("provincename", "");
					p.capital = json.optString("capital", "");
					Object cityObj = json.opt("citys");
					if(cityObj instanceof JSONArray){
						JSONArray cityArray = (JSONArray)cityObj;
						final int citySize = cityArray.length();
						for(int cityIndex = 0; cityIndex < citySize; cityIndex++){
							Object cityObject = cityArray.opt(cityIndex);
							if(cityObject instanceof JSONObject){
								JSONObject c = (JSONObject)cityObject;
								City city = new City();
								city.id = c.optString("cityid", "");
								city.name = c.optString("cityname", "");
								city.weatherCode = c.optString("weathercode", "");
								// Cities take the parent's id rather than a field from the city
								// JSON, so they link to the province row through its REAL_ID.
								city.provinceId = p.id;
								p.cities.add(city);
							}
						}
					}
				
					result.add(p);
				}
			}
		}
		return result;
	}
}
