/*
 * Plain holder for one vehicle document. Only the title can be read back, and CarDetailsActivity
 * lists each title as one line of text.
 */
package com.sytavel.models;

/**
 * A document attached to a vehicle (GET document/list/{vehicleId}).
 */
public class OfficialDocuments {

    private String id;
    private String titre;
    // Base64
    private String photo;
    private String vehiculeId;
    private boolean valid;

    public String getTitre() {
        return titre;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setVehiculeId(String vehiculeId) {
        this.vehiculeId = vehiculeId;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
