/*
 * Sends one JSON POST through HttpURLConnection and passes the reply body to
 * Utility.streamToString. Every failure, whether connecting, a non-200 status or an exception,
 * becomes an empty string, so callers can't tell an error from an empty reply.
 */
package com.zenvator.fmwayting.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Tools {
	/**
	 * POSTs body as UTF-8 JSON and returns the reply's text; "" when the server cannot be reached
	 * or does not answer 200.
	 */
	public static String postToServer(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read wait at most seven seconds, then fail into the catch below.
			conn.setConnectTimeout(7000);
			conn.setReadTimeout(7000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			return Utility.streamToString(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				// Runs after every return, whether it came from success or from failure, and
				// releases the connection.
				conn.disconnect();
			}
		}
	}
}
