/*
 * Builds the client's server URLs once, at class load, from the konotor.scheme, konotor.host and
 * konotor.port system properties, falling back to defaults.
 */
package com.tordemex.konotor.client.config;

public final class ApiConstants {
	/**
	 * The property holds only the scheme name, since "://" is appended here.
	 */
	private static String scheme=System.getProperty("konotor.scheme","https")+"://";
	private static String host=System.getProperty("konotor.host","app.support.example");
	private static String port=System.getProperty("konotor.port","");
	private static String appPath="/app/";
	private static String servicesPath="services";
	
	public  static final String baseUrl=scheme+host+":"+port+appPath; 
	private static String servicesUrl=scheme+host+":"+port+appPath+servicesPath;
	public  static final String servicesBaseUrl=servicesUrl+appPath;
	
	private static String contentTypeHeader="Content-Type";
	private static String acceptHeader="Accept";
	private static String jsonMediaType="application/json";
	private static String appId="YOUR_APP_ID";
	
	private static int notAllowedStatus=405;
	private static int apiVersion=1;
}
