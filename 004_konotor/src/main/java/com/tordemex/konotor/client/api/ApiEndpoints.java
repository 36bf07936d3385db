/*
 * Builds the service URLs from the JVM system properties konotor.scheme, konotor.host and
 * konotor.port, each with a default, and holds header names, a JSON media type and two status
 * codes as constants.
 */
package com.tordemex.konotor.client.api;

public final class ApiEndpoints {
    private static String scheme = System.getProperty("konotor.scheme", "https") + "://";
    private static String host = System.getProperty("konotor.host", "api.messaging.example");
    private static String port = System.getProperty("konotor.port", "");
    private static String appPath = "/app/";
    private static String servicesSegment = "services";

    /**
     * The strings are joined in static initializers, so changing the konotor.* properties after
     * this class is loaded has no effect.
     */
    public static final String baseUrl =
            scheme + host + ":" + port + "/app/";

    private static String servicesUrl =
            scheme + host + ":" + port + "/app/services";
    /**
     * appUrl extends servicesUrl rather than baseUrl, so it ends in "/app/services/app/".
     */
    public static final String appUrl = servicesUrl + "/app/";
    private static String contentType = "Content-Type";
    private static String accept = "Accept";
    private static String mimeJson = "application/json";
    private static String appId = "YOUR_GCM_SENDER_ID";
    private static int unauthorizedCode = 403;
    private static int successCode = 1;
}
