/*
 * Holds one contact's fields and defines equality and hashing on the id alone. DealerActivity
 * binds the name, type label and phone into a row and sends the id with a call-back request.
 */
package com.sytavel.models;

/**
 * A contact (insurer, assistance or dealer contact) of a vehicle. Two contacts are equal when
 * their ids are, so a list can skip duplicates with contains().
 */
public class ContactsDataBean {

    private String id;
    private String type;
    private String nom;
    private String url;
    private String telephone;
    private boolean rappel;
    private String libelle;
    private String nomType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setRappel(boolean rappel) {
        this.rappel = rappel;
    }

    public String getLibelle() {
        return libelle;
    }

    public void setLibelle(String libelle) {
        this.libelle = libelle;
    }

    public String getNomType() {
        return nomType;
    }

    public void setNomType(String nomType) {
        this.nomType = nomType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactsDataBean)) {
            return false;
        }
        String otherId = ((ContactsDataBean) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, and any other id uses its string hash, so equal
        // beans always land in the same hash bucket.
        return id == null ? 0 : id.hashCode();
    }
}
