package com.sytavel.utils;

import org.json.JSONObject;

/**
 * Helpers for the server's JSON responses.
 */
public class JSONHelper {

    /**
     * A response is OK when there is a non-blank body; ServerRequest returns null for an error
     * status or a network failure. Short bodies such as "true" or "#420" are OK.
     */
    public static boolean isResponseOK(String json) {
        return json != null && json.trim().length() > 0;
    }

    /**
     * Returns the value of key as a String (numbers as their decimal text), or null when the
     * key is missing or holds JSON null.
     */
    public static String getNullString(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) {
            return null;
        }
        return String.valueOf(o.opt(key));
    }
}
