/*
 * Bean holding a vehicle's sale details as strings and two booleans, plus a list of
 * VehiclesPhotos. Each field has one getter and one setter that read or write it directly; nothing
 * is validated, converted or copied.
 */
package com.sytavel.models;

import java.util.List;

public class SellerInformation {

    /**
     * Fields have package access, so other classes in com.sytavel.models can read them without the
     * getters.
     */
    String vehicule_id;
    String immatriculation;
    String certif_immatriculation_delivrance;
    String date_prem_immatriculation;
    String marque_libelle;
    String modele_libelle;
    /**
     * kilometrage is a string, so any numeric comparison or arithmetic must parse it first.
     */
    String kilometrage;
    String version_libelle;
    String energie_libelle;
    String peinture_couleur;
    String peinture_finition;
    String siege_matiere;
    String siege_couleur;
    /**
     * prix is also a string; a value such as "12 500" would need cleaning before it could be
     * parsed as a number.
     */
    String prix;
    String email;
    /**
     * Both booleans default to false until their setters are called.
     */
    boolean is_prem_proprietaire;
    boolean is_automatique;
    /**
     * images stays null until setImages is called; it is not initialised to an empty list.
     */
    List<VehiclesPhotos> images;

    /**
     * Like every string getter here, this returns null if the setter was never called.
     */
    public String getVehicule_id() {
        return vehicule_id;
    }

    public void setVehicule_id(String vehicule_id) {
        this.vehicule_id = vehicule_id;
    }

    public String getImmatriculation() {
        return immatriculation;
    }

    public void setImmatriculation(String immatriculation) {
        this.immatriculation = immatriculation;
    }

    public String getCertif_immatriculation_delivrance() {
        return certif_immatriculation_delivrance;
    }

    public void setCertif_immatriculation_delivrance(String certif_immatriculation_delivrance) {
        this.certif_immatriculation_delivrance = certif_immatriculation_delivrance;
    }

    public String getDate_prem_immatriculation() {
        return date_prem_immatriculation;
    }

    public void setDate_prem_immatriculation(String date_prem_immatriculation) {
        this.date_prem_immatriculation = date_prem_immatriculation;
    }

    public String getMarque_libelle() {
        return marque_libelle;
    }

    public void setMarque_libelle(String marque_libelle) {
        this.marque_libelle = marque_libelle;
    }

    public String getModele_libelle() {
        return modele_libelle;
    }

    public void setModele_libelle(String modele_libelle) {
        this.modele_libelle = modele_libelle;
    }

    /**
     * Returns the raw string with no unit or formatting applied.
     */
    public String getKilometrage() {
        return kilometrage;
    }

    public void setKilometrage(String kilometrage) {
        this.kilometrage = kilometrage;
    }

    public String getVersion_libelle() {
        return version_libelle;
    }

    public void setVersion_libelle(String version_libelle) {
        this.version_libelle = version_libelle;
    }

    public String getEnergie_libelle() {
        return energie_libelle;
    }

    public void setEnergie_libelle(String energie_libelle) {
        this.energie_libelle = energie_libelle;
    }

    public String getPeinture_couleur() {
        return peinture_couleur;
    }

    public void setPeinture_couleur(String peinture_couleur) {
        this.peinture_couleur = peinture_couleur;
    }

    public String getPeinture_finition() {
        return peinture_finition;
    }

    public void setPeinture_finition(String peinture_finition) {
        this.peinture_finition = peinture_finition;
    }

    public String getSiege_matiere() {
        return siege_matiere;
    }

    public void setSiege_matiere(String siege_matiere) {
        this.siege_matiere = siege_matiere;
    }

    public String getSiege_couleur() {
        return siege_couleur;
    }

    public void setSiege_couleur(String siege_couleur) {
        this.siege_couleur = siege_couleur;
    }

    /**
     * Returns the stored text unchanged; no currency or number format is applied.
     */
    public String getPrix() {
        return prix;
    }

    public void setPrix(String prix) {
        this.prix = prix;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The getter shares the field's name, while the setter uses the setIs_ prefix.
     */
    public boolean is_prem_proprietaire() {
        return is_prem_proprietaire;
    }

    public void setIs_prem_proprietaire(boolean is_prem_proprietaire) {
        this.is_prem_proprietaire = is_prem_proprietaire;
    }

    public boolean is_automatique() {
        return is_automatique;
    }

    public void setIs_automatique(boolean is_automatique) {
        this.is_automatique = is_automatique;
    }

    /**
     * Returns the same list object the class holds, so changes made by a caller show up in this
     * bean.
     */
    public List<VehiclesPhotos> getImages() {
        return images;
    }

    /**
     * Stores the caller's list itself, not a copy; later changes to that list are seen here.
     */
    public void setImages(List<VehiclesPhotos> images) {
        this.images = images;
    }
}
