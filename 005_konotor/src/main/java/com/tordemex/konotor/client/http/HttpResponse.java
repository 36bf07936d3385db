package com.tordemex.konotor.client.http;

import java.io.InputStream;

/**
 * Status code and body stream of one HTTP exchange. The body is the error stream for a status of
 * 400 or more, and may be null when the server sent none; read it once with HttpClient.readBody.
 */
public class HttpResponse {
    private int statusCode;
    private InputStream body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public StatusLine getStatusLine() {
        return new StatusLine(statusCode);
    }

    public InputStream getBody() {
        return body;
    }

    public void setBody(InputStream body) {
        this.body = body;
    }
}
