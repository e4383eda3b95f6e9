package com.sytavel.models;

/**
 * A brand suggestion (GET marque), filled by Gson.
 */
public class Marque {

    private String id;
    private String suggestion;

    public String getId() {
        return id;
    }

    public String getSuggestion() {
        return suggestion;
    }

    // Spinner adapters show the suggestion.
    @Override
    public String toString() {
        return suggestion;
    }
}
