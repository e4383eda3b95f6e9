/*
 * Sends GET, POST, PUT and DELETE requests through one private method that builds the URL, sets
 * timeouts and the optional token header, writes any body and reads the reply as UTF-8 text. The
 * base comes from baseUrl when set, otherwise from the server_url resource through DataContext, so
 * DataContext must be initialised first unless baseUrl is set. Each call opens and disconnects its
 * own connection; baseUrl is the only shared state.
 */
package com.sytavel.webservice;

import android.util.Log;

import com.sytavel.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the backend. Each call returns the response body on HTTP 2xx, and null on any
 * other status or on a network error; no exception reaches the caller.
 */
public class ServerRequest {

    /**
     * Milliseconds: 15 s to connect and 30 s of silence while reading before the call fails and
     * returns null.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Base URL used instead of the server_url resource when set (tests point it at the
     * stand-in's port).
     */
    public static String baseUrl;

    public static String getData(String token, String path) {
        return request("GET", token, path, null, false);
    }

    public static String postData(String token, String path, byte[] body, boolean isImage) {
        return request("POST", token, path, body, isImage);
    }

    public static String putData(String token, String path, byte[] body, boolean isImage) {
        return request("PUT", token, path, body, isImage);
    }

    public static String deleteData(String token, String path) {
        return request("DELETE", token, path, null, false);
    }

    private static String request(String method, String token, String path, byte[] body, boolean isImage) {
        HttpURLConnection connection = null;
        try {
            // The path is appended to the base as it is, so exactly one of them must supply the
            // separating slash.
            String base = baseUrl != null ? baseUrl : DataContext.getContext().getString(R.string.server_url);
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            if (token != null) {
                // The session token travels in a custom "token" header; with a null token it is
                // left out.
                connection.setRequestProperty("token", token);
            }

            // POST and PUT always send a body, an empty one when there is none.
            if ("POST".equals(method) || "PUT".equals(method)) {
                byte[] data = body != null ? body : new byte[0];
                connection.setRequestProperty("Content-Type",
                        isImage ? "application/octet-stream" : "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Fixed-length streaming sends Content-Length and the bytes unbuffered; writing a
                // different number of bytes fails.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(data);
                } finally {
                    output.close();
                }
            }

            // This sends the request and waits for the reply, so timeouts and refused connections
            // surface here as exceptions.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.d("ServerRequest", method + " " + path + " -> " + status);
                return null;
            }
            return readBody(connection.getInputStream());

        } catch (Exception e) {
            // A missing context, a malformed URL or an I/O failure all end here as null, like a
            // non-2xx status.
            Log.e("ServerRequest", method + " " + path, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are collected whole before decoding, so a UTF-8 character split across
            // chunks stays intact.
            return buffer.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
