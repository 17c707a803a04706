/*
 * Builds a new DefaultHttpClient for each call and applies HttpConfig's timeouts and user agent.
 * It posts the request's form body and wraps the status code and the whole body, whatever the
 * status.
 */
package com.ralvelix.umarksdk.asynchttpstack.httpstacks;

import com.ralvelix.umarksdk.asynchttpstack.base.Request;
import com.ralvelix.umarksdk.asynchttpstack.base.Response;
import com.ralvelix.umarksdk.asynchttpstack.config.HttpConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends a request with the Apache HttpClient that Android shipped before SDK 9. Returns null when
 * the connection fails.
 */
public class HttpClientStack implements HttpStack {
    /**
     * An anonymous subclass with no overrides, so the base HttpConfig values apply.
     */
    private final HttpConfig config = new HttpConfig() {
    };

    @Override
    public Response performRequest(Request<?> request) {
        // A new client for each request, so no connection is reused between calls.
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), config.connTimeOut);
        HttpConnectionParams.setSoTimeout(client.getParams(), config.soTimeOut);
        HttpPost post = new HttpPost(request.getUrl());
        post.setHeader("User-Agent", config.userAgent);
        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is built once here. Its type comes from the Content-Type header above.
        post.setEntity(new ByteArrayEntity(request.getBody()));
        try {
            HttpResponse response = client.execute(post);
            // 4xx and 5xx answers are returned too, so callers must check the status code.
            return new Response(response.getStatusLine().getStatusCode(),
                    EntityUtils.toByteArray(response.getEntity()));
        } catch (IOException e) {
            // Only IOException becomes null. Other exceptions reach the caller.
            return null;
        }
    }
}
