/*
 * Builds fixed service URLs from scheme, host, port and path pieces, and holds HTTP header and
 * status constants.
 */
package com.tordemex.konotor.client.api;

public final class ApiUrls {
	
	private static String scheme = "https://";
	
	private static String host = "service.example";
	
	private static String port = "";
	
	private static String appPath = "/app/";
	
	private static String servicesPath = "services";

	public static final String appBaseUrl = scheme + host + ":" + port + appPath;
	
	private static String servicesUrl =	scheme + host + ":" + port + appPath + servicesPath;
	
	public static final String appServicesUrl = servicesUrl + appPath;
	
	//Https stuff
	private static String headerContentType = "Content-Type";
	
	private static String headerAccept = "Accept";
	
	private static String contentTypeJson = "application/json";
	
	private static String projectId = "YOUR_PROJECT_ID";
	
	private static int httpNotModified = 304;

	private static int version = 1;

}
