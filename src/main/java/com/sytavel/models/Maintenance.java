/*
 * Holds one maintenance record as public fields; Vehicle sorts lists of these by the date string,
 * newest first.
 */
package com.sytavel.models;

public class Maintenance {
    public String id;
    public String date;
    public String type;
    public String level;
    public String caption;
    public String content;
    /**
     * price is a double and odometer an int, so unlike date they need no parsing before use.
     */
    public double price;
    public int odometer;
    public String invoice;
    public String vehicule;
    public String raisonAnnule;
    public boolean isCertified;
    public boolean isAnnule;
    public String photoFacture;

	
	/**
	 * Short form: vehicule, raisonAnnule and photoFacture stay null, and isCertified and isAnnule
	 * stay false.
	 */
	public Maintenance(String _id, String _date, String _type, String _level, String _caption, String _content, double _price, int _odometer, String _invoice)
	{
		id = _id;
		date = _date;
		type = _type;
		level = _level;
		caption = _caption;
		content = _content;
		price = _price;
		odometer = _odometer;
		invoice = _invoice;
	}

    /**
     * Full form, which also sets vehicule, raisonAnnule, photoFacture and both boolean flags.
     */
    public Maintenance(String _id, String _date, String _type, String _level, String _caption, String _content, double _price, int _odometer, String _invoice, String _vehicule, String _raisonAnnule, boolean _isCertified, boolean _isAnnule, String _photoFacture)
    {
        id = _id;
        date = _date;
        type = _type;
        level = _level;
        caption = _caption;
        content = _content;
        price = _price;
        odometer = _odometer;
        invoice = _invoice;
        vehicule = _vehicule;
        raisonAnnule = _raisonAnnule;
        isCertified = _isCertified;
        isAnnule = _isAnnule;
        photoFacture = _photoFacture;
    }
}
