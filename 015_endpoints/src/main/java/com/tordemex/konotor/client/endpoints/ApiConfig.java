/*
 * Holds fixed connection settings, and builds the base and services URLs from scheme, host, port
 * and path parts when the class loads.
 */
package com.tordemex.konotor.client.endpoints;

public final class ApiConfig {
  
  private static String scheme = "https://";
  private static String host = "service.example";
  private static String port = "";
  private static String appPath = "/app/";
  private static String servicesPath = "services";
  
  public static final String baseUrl = scheme + host + ":" + port + appPath;
	private static String servicesUrl = scheme + host + ":" + port + appPath + servicesPath;
	public static final String servicesAppUrl = servicesUrl + "/app/";
	
	private static String contentTypeHeader = "Content-Type";
  private static String acceptHeader = "Accept";
  private static String jsonMediaType = "application/json";
  
  private static String appId = "YOUR_APP_ID";
  
  /* HTTP status codes */
  
  private static int httpNotFound = 404;
  
  private static int apiVersion = 1;
  
}
