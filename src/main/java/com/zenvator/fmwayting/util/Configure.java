/*
 * Holds the device id that the whole app reads; it is empty until set.
 */
package com.zenvator.fmwayting.util;

public class Configure {
	/**
	 * The device's Settings.Secure.ANDROID_ID, set when MainActivity starts; sent as openid.
	 */
	public static String ANDROID_ID = "";
}
