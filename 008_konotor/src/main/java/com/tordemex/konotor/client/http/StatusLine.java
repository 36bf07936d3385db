package com.tordemex.konotor.client.http;

/**
 * The status of an HttpResponse, as read through getStatusLine().
 */
public class StatusLine {
	private final int statusCode;

	public StatusLine(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
