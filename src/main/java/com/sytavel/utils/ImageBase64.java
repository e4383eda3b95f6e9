package com.sytavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Base64 photo strings from the server to bitmaps.
 */
public class ImageBase64 {

    /**
     * Decodes a Base64 picture, with or without a "data:image/...;base64," prefix. Returns null
     * when the data is not valid Base64 or not a picture. photoId and context are not used.
     */
    public static Bitmap decodeBase64(String base64, String photoId, Context context) {
        if (base64 == null) {
            return null;
        }
        String data = base64;
        if (data.startsWith("data:")) {
            int comma = data.indexOf(',');
            data = comma < 0 ? "" : data.substring(comma + 1);
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
