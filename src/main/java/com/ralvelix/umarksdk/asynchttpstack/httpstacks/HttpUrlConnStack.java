/*
 * Opens one HttpURLConnection for each call and posts the form body with a fixed length. It reads
 * the status code and then the stream that carries the answer, and disconnects in finally on every
 * path.
 */
package com.ralvelix.umarksdk.asynchttpstack.httpstacks;

import com.ralvelix.umarksdk.asynchttpstack.base.Request;
import com.ralvelix.umarksdk.asynchttpstack.base.Response;
import com.ralvelix.umarksdk.asynchttpstack.config.HttpConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request with HttpURLConnection. Returns null when the connection fails.
 */
public class HttpUrlConnStack implements HttpStack {
    private final HttpConfig config = new HttpConfig() {
    };

    @Override
    public Response performRequest(Request<?> request) {
        HttpURLConnection conn = null;
        try {
            // Built before connecting, so its length is known for fixed-length mode.
            byte[] body = request.getBody();
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(config.connTimeOut);
            conn.setReadTimeout(config.soTimeOut);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", config.userAgent);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends a Content-Length and streams the body without buffering it. Writing a
            // different number of bytes fails.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            int statusCode = conn.getResponseCode();
            // For status 400 and above the body is on the error stream. getInputStream would throw
            // there, and the HTTP error would turn into null.
            InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // getErrorStream gives null when there is no error body. The Response then keeps the
            // status code with an empty body.
            if (in != null) {
                // Reads in 1024-byte chunks until -1, so a 2500-byte body arrives as 1024, 1024
                // and 452.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    data.write(buffer, 0, len);
                }
                in.close();
            }
            return new Response(statusCode, data.toByteArray());
        } catch (IOException e) {
            // Timeouts, refused connections and unresolved hosts all end here as null, and the
            // caller cannot tell them apart.
            return null;
        } finally {
            if (conn != null) {
                // Frees the connection after a return, a null result or a thrown exception.
                conn.disconnect();
            }
        }
    }
}
