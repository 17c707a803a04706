/*
 * Holds a URL and a parameter map for the HTTP stacks. getBody builds the url-encoded POST body
 * from the map on every call.
 */
package com.ralvelix.umarksdk.asynchttpstack.base;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A form POST to url; T is the type its answer is read as.
 */
public class Request<T> {
    private final String url;
    /**
     * Stored as given. Later changes to the caller's map show in later bodies.
     */
    private final Map<String, String> params;

    public Request(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    /** The parameters as an application/x-www-form-urlencoded body in UTF-8. */
    public byte[] getBody() {
        StringBuilder body = new StringBuilder();
        try {
            // Pairs follow the map's iteration order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as empty, so a map iterating {"a": null, "b": "x y"} gives
                // "a=&b=x+y".
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
