/*
 * Read-only record of a vehicle's last maintenance with getters only, so values must come from
 * reflection. Mileage and amount stay text and must be parsed before any arithmetic.
 */
package com.sytavel.models;

/**
 * The last maintenance of a vehicle (GET entretien/last/{id}), filled by Gson.
 */
public class LastEntretien {

    private String id;
    // yyyy-MM-dd
    private String date;
    private String numFact;
    private String kilometrage;
    private String vehiculeLib;
    private String montant;
    private String vehicule;
    // Base64
    private String photoFacture;
    /**
     * With Gson's default naming this field maps to the JSON key "isCertified" as written, while
     * the getter keeps the same name.
     */
    private boolean isCertified;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getNumFact() {
        return numFact;
    }

    public String getKilometrage() {
        return kilometrage;
    }

    public String getVehiculeLib() {
        return vehiculeLib;
    }

    public String getMontant() {
        return montant;
    }

    public String getVehicule() {
        return vehicule;
    }

    public String getPhotoFacture() {
        return photoFacture;
    }

    public boolean isCertified() {
        return isCertified;
    }
}
