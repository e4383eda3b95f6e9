/*
 * Plain holder for one contact entry of a vehicle; Vehicle sorts these by type and picks out those
 * of type "9" that have a non-empty link.
 */
package com.sytavel.models;

public class Contact {
	
	public String id;
	public String type;
	public String caption;
	public String link;
	public int callback;
    public String name;
	
  public Contact(String id, String type, String caption, String link, int callback, String name) {
    this.id = id;
    this.type = type;
    this.caption = caption;
    this.link = link;
    this.callback = callback;
    this.name = name;
  }

  public Contact() {

  }
}
