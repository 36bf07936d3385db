package com.tordemex.konotor.client;

/**
 * Thrown when the server answers with a status the call does not expect. The message carries
 * the status code and the response body, e.g. "sc: 500 m: <body>".
 */
public class ApiException extends RuntimeException
{
    public ApiException(String message)
    {
        super(message);
    }
}
