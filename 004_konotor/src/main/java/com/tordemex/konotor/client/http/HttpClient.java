package com.tordemex.konotor.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain JSON requests over HttpURLConnection. Every call is static; the public constructor only
 * exists for callers that keep an instance around.
 */
public class HttpClient
{
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String ACCEPT = "Accept";
    private static final String JSON = "application/json";
    private static final String CHARSET = "utf-8";

    public HttpClient()
    {
    }

    public static HttpResult get(String url) throws IOException
    {
        return send("GET", url, null);
    }

    public static HttpResult post(String url, String json) throws IOException
    {
        return send("POST", url, json);
    }

    /**
     * A PUT with an empty body.
     */
    public static HttpResult put(String url) throws IOException
    {
        return send("PUT", url, null);
    }

    public static HttpResult put(String url, String json) throws IOException
    {
        return send("PUT", url, json);
    }

    /**
     * Reads the whole body as UTF-8 text and closes it; a response without a body gives "".
     */
    public static String readBody(HttpResponse response) throws IOException
    {
        InputStream in = response.getBody();
        if (in == null)
        {
            return "";
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            return out.toString(CHARSET);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The body of the answer: the input stream on success, the error stream (possibly null) for a
     * status of 400 or more, where getInputStream would throw.
     */
    public static InputStream openStream(HttpURLConnection connection) throws IOException
    {
        if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
        {
            return connection.getErrorStream();
        }
        return connection.getInputStream();
    }

    private static HttpResult send(String method, String url, String json) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty(ACCEPT, JSON);
        if (!"GET".equals(method))
        {
            // POST and PUT always carry a length, so a PUT without JSON goes out as an empty body.
            byte[] bytes = json == null ? new byte[0] : json.getBytes(CHARSET);
            if (json != null)
            {
                connection.setRequestProperty(CONTENT_TYPE, JSON + "; charset=" + CHARSET);
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try
            {
                out.write(bytes);
            }
            finally
            {
                out.close();
            }
        }
        HttpResult result = new HttpResult();
        result.setStatusCode(connection.getResponseCode());
        result.setBody(openStream(connection));
        return result;
    }
}
