/*
 * Shared helpers: looking up the chosen city through ProvinceCityControl, reading a stream,
 * copying a file, checking urls and Wi-Fi, and a close that swallows IOException. streamToString
 * and copyFile both release their streams through that close in their finally blocks.
 */
package com.zenvator.fmwayting.util;

import android.content.Context;

import com.zenvator.fmwayting.region.City;
import com.zenvator.fmwayting.region.ProvinceCityControl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {
	/**
	 * Preferences file and key under which the name of the chosen city is stored.
	 */
	public static final String PREF_CITY_CHOOSE = "CITY_CHOOSE";

	/**
	 * The chosen city as CityTable holds it, or null when none is chosen or it is not there.
	 */
	public static City getCurrentChooseCity(Context context) {
		String name = context.getSharedPreferences(PREF_CITY_CHOOSE, Context.MODE_PRIVATE)
				.getString(PREF_CITY_CHOOSE, null);
		// Only the city's name is stored, so the lookup returns whichever CityTable row has that
		// name now, or null if the row is gone.
		return name == null ? null : ProvinceCityControl.queryCityByName(context, name);
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it; what was read before an error is kept.
	 */
	public static String streamToString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream even when the read failed, and the bytes already read are still
			// turned into text below.
			close(in);
		}
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			// toString with a charset name fails only on an unknown charset; the fallback decodes
			// with the platform default.
			return out.toString();
		}
	}

	public static boolean isUrl(String s) {
		return s != null && (s.startsWith("http://") || s.startsWith("https://"));
	}

	public static boolean isWiFiActive(Context context) {
		return NetWorkTester.getNetState(context) == NetWorkTester.WIFI;
	}

	public static void copyFile(File from, File to) throws IOException {
		// Opened before the try, so a missing source throws before the destination is created or
		// truncated.
		InputStream in = new FileInputStream(from);
		OutputStream out = null;
		try {
			// An existing destination file is truncated and overwritten.
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// Both streams go through close, which drops IOException, so a failing close never
			// hides an exception thrown by the copy itself.
			close(in);
			close(out);
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				// Only IOException is swallowed here; any other exception from close still
				// propagates.
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
