package com.tordemex.konotor.client.http;

/**
 * What the HttpClient calls and MultipartRequest.execute return. It is itself the response, so
 * callers may read it directly or through getResponse().
 */
public class HttpResult extends HttpResponse
{
    public HttpResponse getResponse()
    {
        return this;
    }
}
