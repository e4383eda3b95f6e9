package com.sytavel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera files and stored pictures.
 */
public class PictureHelper {

    private static final int JPEG_QUALITY = 90;

    /** Full-size camera file of the capture in progress; set by the screens that start it. */
    public static String picturePath;

    /** Creates a new, uniquely named empty .jpg file in dir, for the camera to write to. */
    public static File createImageFile(File dir) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
    }

    /**
     * Decodes the picture at path, downsampled by a power of two so that it fits width x
     * height (0 for a side means no bound). Returns null when it cannot be decoded.
     */
    public static Bitmap getScaledPicture(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        int maxWidth = width > 0 ? width : Integer.MAX_VALUE;
        int maxHeight = height > 0 ? height : Integer.MAX_VALUE;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Writes picture as a JPEG file at path. */
    public static void savePicture(Bitmap picture, String path) throws IOException {
        FileOutputStream output = new FileOutputStream(path);
        try {
            picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        } finally {
            output.close();
        }
    }

    /** Decodes the picture file at path; null when missing or not a picture. */
    public static Bitmap getPicture(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
