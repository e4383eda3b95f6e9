package com.sytavel.models;

/**
 * A photo file picked or taken on the device.
 */
public class LocalImage {

    private String imagePath;

    public LocalImage(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }
}
