package com.ralvelix.umarksdk.asynchttpstack.base;

import java.nio.charset.Charset;

/**
 * An HTTP status code and the body that came with it.
 */
public class Response {
    private final int statusCode;
    private final byte[] rawData;

    public Response(int statusCode, byte[] rawData) {
        this.statusCode = statusCode;
        this.rawData = rawData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        // Always decoded as UTF-8, whatever charset the server declares.
        return new String(rawData, Charset.forName("UTF-8"));
    }
}
