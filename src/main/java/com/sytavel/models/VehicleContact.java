/*
 * Groups one vehicle's id and name with its contacts. DealerActivity shows the name as a row
 * header and nests the contact list under it, hiding the list when it is null or empty.
 */
package com.sytavel.models;

import java.util.ArrayList;

/**
 * The contacts linked to one vehicle.
 */
public class VehicleContact {

    private String vehiculeId;
    // vehicle name
    private String vehicule;
    /**
     * Kept by reference. Each bean's equals uses only its id.
     */
    private ArrayList<ContactsDataBean> contactsDataBeen;

    public void setVehiculeId(String vehiculeId) {
        this.vehiculeId = vehiculeId;
    }

    public String getVehicule() {
        return vehicule;
    }

    public void setVehicule(String vehicule) {
        this.vehicule = vehicule;
    }

    public ArrayList<ContactsDataBean> getContactsDataBeen() {
        return contactsDataBeen;
    }

    public void setContactsDataBeen(ArrayList<ContactsDataBean> contactsDataBeen) {
        this.contactsDataBeen = contactsDataBeen;
    }
}
