/*
 * Asks the connectivity service for the active network and reduces it to one of three byte codes.
 */
package com.zenvator.fmwayting.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkTester {
	public static final byte NO_INTERNET = 0;
	public static final byte WIFI = 1;
	public static final byte MOBILE = 2;

	/**
	 * The kind of the active network: WIFI, MOBILE for any other connected type, or NO_INTERNET.
	 */
	public static byte getNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as NO_INTERNET.
		if (info == null || !info.isConnected()) {
			return NO_INTERNET;
		}
		// Any type other than Wi-Fi, Ethernet for example, reports MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
	}
}
