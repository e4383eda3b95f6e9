package com.sytavel.models;

/**
 * A vehicle's technical inspection (the "controleTechnique" object of a vehicle), filled by Gson.
 */
public class TechnicalControl {

    // yyyy-MM-dd
    private String date;
    // true when the inspection date stands for the first registration
    private boolean isPremier;

    public String getDate() {
        return date;
    }

    public boolean isPremier() {
        return isPremier;
    }
}
