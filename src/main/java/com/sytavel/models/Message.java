/*
 * Holds one message as public strings, tied to a vehicle and a maintenance record by their ids;
 * date and status are not parsed here.
 */
package com.sytavel.models;

public class Message {
    public String id;
    public String vehicleId;
    public String maintenanceId;
    public String date;
    public String caption;
    public String content;
    public String status;
    public String link;

    /**
     * Every field is copied as given, with no null or format check.
     */
    public Message(String _id, String _vehicleId, String _maintenanceId, String _date, String _caption, String _content, String _status, String _link)
    {
        id = _id;
        vehicleId = _vehicleId;
        maintenanceId = _maintenanceId;
        date = _date;
        caption = _caption;
        content = _content;
        status = _status;
        link = _link;
    }
}
