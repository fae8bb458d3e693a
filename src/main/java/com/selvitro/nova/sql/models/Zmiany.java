/*
 * Holds one change-log row in fields that, id aside, are Strings, each written through its own
 * setter. There are no getters and no validation, so any value, null included, is stored as given,
 * coordinates too.
 */
package com.selvitro.nova.sql.models;

/**
 * One change-log entry, a row of the historia table.
 */
public class Zmiany {
	private long id;
	private String add_date;
	private String opis;
	private String rodzaj;
	private String route_id;
	private String poi_id;
	private String extra_id;
	private String lat;
	private String lon;

	public void setId(long id) {
		this.id = id;
	}

	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public void setRodzaj(String rodzaj) {
		this.rodzaj = rodzaj;
	}

	public void setRoute_id(String route_id) {
		this.route_id = route_id;
	}

	public void setPoi_id(String poi_id) {
		this.poi_id = poi_id;
	}

	public void setExtra_id(String extra_id) {
		this.extra_id = extra_id;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
