package com.sytavel.models;

/**
 * A service (prestation) that can be ticked for a maintenance.
 */
public class Service {

    public String id;
    public String caption;
    public boolean selected;

    public Service(String id, String caption, boolean selected) {
        this.id = id;
        this.caption = caption;
        this.selected = selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
