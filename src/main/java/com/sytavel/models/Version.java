package com.sytavel.models;

/**
 * A vehicle version (GET version), filled by Gson.
 */
public class Version {

    private String id;
    private String lib;

    public String getId() {
        return id;
    }

    public String getLib() {
        return lib;
    }
}
