/*
 * Immutable holder for one app entry: the constructor sets its name, description, link and an int
 * photoRes, the getters return them unchanged, and nothing validates them.
 */
package com.welronia;

public class Apps {
  private String  name;
  private String  description;
	private String	link;
  private int    	photoRes;

  public Apps(String name, String description, String link, int photoRes) {
    this.name        = name;
    this.description = description;
		this.link        = link;
    this.photoRes    = photoRes;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

	public String getLink() {
		return link;
	}

  public int getPhotoRes() {		
    return photoRes;
  }
}
