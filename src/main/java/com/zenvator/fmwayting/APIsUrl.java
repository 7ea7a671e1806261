/*
 * Holds the content server's API address, read once when the class loads, from a system property
 * or the default.
 */
package com.zenvator.fmwayting;

/**
 * Addresses of the content server. The system property "fmwayting.api" points API elsewhere,
 * for example at a stand-in on this machine.
 */
public class APIsUrl {
	public static final String API = System.getProperty("fmwayting.api",
			"http://radio.fmservice.example/servlet/ApiServlet");
}
