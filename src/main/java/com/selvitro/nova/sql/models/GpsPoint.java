/*
 * Holds one GPS fix as text fields with a long id; the accessors are plain get/set pairs with no
 * checks.
 */
package com.selvitro.nova.sql.models;

public class GpsPoint {

	private long id;
	private String latitude;
	private String longitude;
	/**
	 * The sent state is kept as a String rather than a boolean and is read through getIsSended.
	 */
	private String is_sended;
	private String data_add;
	private String imsi;
	private String speed;
	/**
	 * getLat/setLat and getLon/setLon read and write the latitude and longitude fields.
	 */
	public String getLat()
	{
		return latitude;
	}
	public void setLat(String lat)
	{
		this.latitude = lat;
	}
	public String getSpeed()
	{
		return speed;
	}
	public void setSpeed(String speed)
	{
		this.speed = speed;
	}
	
	public String getLon()
	{
		return longitude;
	}
	public void setLon(String lon)
	{
		this.longitude = lon;
	}
	public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public String getIsSended()
	{
		return is_sended;
	}
	public void setIsSended(String is_sended)
	{
		this.is_sended = is_sended;
	}
	public String getDateAdd()
	{
		return data_add;
	}
	/**
	 * getDateAdd and setDateAdd access the data_add field.
	 */
	public void setDateAdd(String data_add)
	{
		this.data_add = data_add;
	}

	public String getImsi()
	{
		return imsi;
	}
	public void setImsi(String imsi)
	{
		this.imsi = imsi;
	}
}
