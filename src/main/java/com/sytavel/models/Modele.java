package com.sytavel.models;

/**
 * A model suggestion ("<brand> - <model>", GET modele), filled by Gson.
 */
public class Modele {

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
