/*
 * Holds static URL pieces and composes them into the public app and services base URLs, alongside
 * header names, a JSON media type, a client id and two numbers.
 */
package com.tordemex.konotor.client.endpoints;

public final class ApiEndpoints {

	private static String scheme = "https://";
	private static String host = "app.example";
	private static String port = "";
	private static String appPath = "/app/";
	private static String servicesPath = "services";
	/**
	 * Static fields initialize in textual order, so the parts must stay declared above this line.
	 */
	public static final String appUrl = scheme + host + ":" + port + appPath;
	private static String servicesUrl = scheme + host + ":" + port + appPath
			+ servicesPath;
	public static final String servicesBaseUrl = servicesUrl + "/app/";
	private static String contentTypeHeader = "Content-Type";
	private static String acceptHeader = "Accept";
	private static String jsonMediaType = "application/json";
	private static String clientId = "YOUR_CLIENT_ID";
	private static int requestLimit = 139;
	private static int version = 1;
}
