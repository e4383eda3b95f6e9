/*
 * Carries one dealer's details as plain strings, plus one entry per vehicle for that dealer's
 * contacts, with no logic beyond getters and setters. DealerActivity reads the name, address,
 * postal code, town, phone and review link to fill its header, and gives the vehicleContacts list
 * to a RecyclerView adapter.
 */
package com.sytavel.models;

import java.util.ArrayList;

/**
 * The user's dealer (GET contactconcession) with the contacts of each vehicle.
 */
public class ContactDealer {

    private String id;
    private String libelle;
    private String adresse;
    private String ville;
    private String codePostal;
    /**
     * DealerActivity shows its review entry only when this link is non-null and non-empty, and
     * opens it in WebViewActivity.
     */
    private String lienAvis;
    private String telephone;
    private String lib;
    private String suggestion;
    /**
     * Stored by reference, not copied, so later changes to the caller's list show here. When null,
     * DealerActivity sets no adapter and shows no vehicle rows.
     */
    private ArrayList<VehicleContact> vehicleContacts;

    public void setId(String id) {
        this.id = id;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getVille() {
        return ville;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }

    /**
     * DealerActivity joins this and the town with a space, so a null value prints as "null", for
     * example "null Lyon".
     */
    public String getCodePostal() {
        return codePostal;
    }

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    public String getLienAvis() {
        return lienAvis;
    }

    public void setLienAvis(String lienAvis) {
        this.lienAvis = lienAvis;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public ArrayList<VehicleContact> getVehicleContacts() {
        return vehicleContacts;
    }

    public void setVehicleContacts(ArrayList<VehicleContact> vehicleContacts) {
        this.vehicleContacts = vehicleContacts;
    }
}
