/*
 * Models one vehicle with its descriptive fields and its attached contacts, maintenance records,
 * services, photos and technical control record. Its picture loads lazily from a file named "v"
 * plus the id in DataContext's files directory and can be saved back to that file. It also sorts
 * the contact and maintenance lists in place and extracts the type "9" contacts that carry a link.
 */
package com.sytavel.models;

import android.graphics.Bitmap;

import com.sytavel.utils.PictureHelper;
import com.sytavel.webservice.DataContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Vehicle {
  public String id;
  public String caption;
  public String brand;
  public String desc;
  public String licence;
  public String shopAddress;
  public int order;
  public String feedbackLink;
  public String urlPlanningConcession;
  public int annualMileage;
  public int departMileage;
  public int actuelMileage;
    public String versionId;
    public String insurancePolicy;
    public String miseEnCirculation;
  /**
   * Kept private so reads go through getPicture, which loads from disk on demand.
   */
  private Bitmap picture;
  /**
   * The lists start empty rather than null, so adding or iterating works right after construction;
   * technicalControl likewise starts as a new object.
   */
  public ArrayList<Contact> contactList = new ArrayList<>();
  public ArrayList<Maintenance> maintenanceList = new ArrayList<>();
  public ArrayList<Service> serviceList = new ArrayList<>();
    public ArrayList<VehiclesPhotos> vehiclesPhotos = new ArrayList<>();
    public TechnicalControl technicalControl = new TechnicalControl();

  /**
   * This form keeps the default new TechnicalControl.
   */
  public Vehicle(String id, String caption, String brand, String desc, String licence, String shopAddress,
                 int order, String feedbackLink, String urlPlanningConcession, int annualMileage, int departMileage,
                 int actuelMileage, String versionId, String insurancePolicy, String miseEnCirculation) {
    this.id = id;
    this.caption = caption;
    this.brand = brand;
    this.desc = desc;
    this.licence = licence;
    this.shopAddress = shopAddress;
    this.order = order;
    this.feedbackLink = feedbackLink;
    this.urlPlanningConcession = urlPlanningConcession;
    this.annualMileage = annualMileage;
    this.departMileage = departMileage;
    this.actuelMileage = actuelMileage;
      this.versionId = versionId;
      this.insurancePolicy = insurancePolicy;
      this.miseEnCirculation = miseEnCirculation;
  }

    public Vehicle(String id, String caption, String brand, String desc, String licence, String shopAddress,
                   int order, String feedbackLink, String urlPlanningConcession, int annualMileage, int departMileage,
                   int actuelMileage, String versionId, String insurancePolicy, String miseEnCirculation, TechnicalControl technicalControl) {
        this.id = id;
        this.caption = caption;
        this.brand = brand;
        this.desc = desc;
        this.licence = licence;
        this.shopAddress = shopAddress;
        this.order = order;
        this.feedbackLink = feedbackLink;
        this.urlPlanningConcession = urlPlanningConcession;
        this.annualMileage = annualMileage;
        this.departMileage = departMileage;
        this.actuelMileage = actuelMileage;
        this.versionId = versionId;
        this.insurancePolicy = insurancePolicy;
        this.miseEnCirculation = miseEnCirculation;
        // This form replaces the default, and stores null if null is passed.
        this.technicalControl = technicalControl;
    }

  /**
   * On the first call the picture is read from disk. If that fails, picture stays null and each
   * later call retries the file until a read succeeds or setPicture supplies a bitmap.
   */
  public Bitmap getPicture() {
    if (picture == null)
      loadPicture();

    return picture;
  }

  public void setPicture(Bitmap picture) {
    this.picture = picture;
  }

  public void loadPicture() {
    try {
      // Example: id "12" gives the files directory path followed by "/v12".
      picture = PictureHelper.getPicture(DataContext.getFilesDir().getAbsolutePath() + "/v" + id);
    }
    catch (Exception e)
    {
      // Any failure, including a missing file, leaves picture null rather than throwing.
      picture = null;
    }
  }

  /**
   * Writes whatever picture holds, which is null if it was never loaded or set; failures are only
   * printed.
   */
  public void savePicture() {
    try {
      PictureHelper.savePicture(picture, DataContext.getFilesDir().getAbsolutePath() + "/v" + id);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void sortContactList()
  {
    // Sorts in place by type in ascending string order, so "10" comes before "9"; a null type on
    // either side throws NullPointerException.
    Collections.sort(contactList, new Comparator<Contact>() {
      @Override
      public int compare(Contact lhs, Contact rhs) {
        return lhs.type.compareTo(rhs.type);
      }
    });
  }

  public void sortMaintenanceList()
  {
    // The swapped operands give descending string order. This is newest first only if the date
    // strings sort that way: "2020-05-01" comes ahead of "2019-12-31", but "31/12/2019" would come
    // ahead of "05/01/2020".
    Collections.sort(maintenanceList, new Comparator<Maintenance>() {
      @Override
      public int compare(Maintenance lhs, Maintenance rhs) {
        return rhs.date.compareTo(lhs.date);
      }
    });
  }

    public ArrayList<VehiclesPhotos> getVehiclesPhotos() {
        return vehiclesPhotos;
    }

    public void setVehiclesPhotos(ArrayList<VehiclesPhotos> vehiclesPhotos) {
        this.vehiclesPhotos = vehiclesPhotos;
    }

    public TechnicalControl getTechnicalControl() {
        return technicalControl;
    }

    public void setTechnicalControl(TechnicalControl technicalControl) {
        this.technicalControl = technicalControl;
    }

    /**
     * Builds a new list, in contactList order, of contacts whose type is "9" and whose link is
     * non-null and non-empty; it returns null only when contactList itself is null.
     */
    public ArrayList<Contact> getExtraDocumentsList()
    {
        if(contactList == null) return null;
        ArrayList<Contact> contactArrayList = new ArrayList<>();
        for (Contact contact : contactList) {
            if(!contact.type.equals("9")) continue;
            if(contact.link != null && contact.link.length() > 0)
            {
                contactArrayList.add(contact);
            }
        }

        return contactArrayList;
    }
}
