/*
 * Holds one recorded position as text fields plus a sent flag, and builds two text encodings of
 * it. getUssdFormat joins lat, lon, add_date and speed. getGPRSFormat also adds pack_id and both
 * azimuth fields. Each encoding ends with "*".
 */
package com.selvitro.nova.sql.models;

public class GeoPosition {
    private long id;
    private String add_date;
    private String lat;
    private String lon;
    private String pack_id;

    private String speed;
    private String azim;
    private String azim_c;
    /**
     * Boxed Boolean, so it is null until setSended is called.
     */
    private Boolean sended;


    public String getAzim() {
        return azim;
    }

    public void setAzim(String azim) {
        this.azim = azim;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getAzimC() {
        return azim_c;
    }

    /**
     * Writes azim_c, not azim, despite its parameter name.
     */
    public void setAzimC(String azim) {
        this.azim_c = azim;
    }

    public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public String getAddDate()
	{
		return add_date;
	}
	public void setAddDate(String add_date)
	{
		this.add_date = add_date;
	}
	public String getLon()
	{
		return lon;
	}
	public void setLon(String lon)
	{
		this.lon = lon;
	}
	public String getLat()
	{
		return lat;
	}
	public void setLat(String lat)
	{
	this.lat = lat;
	}
	public String getPackId()
	{
		return pack_id;
	}
	public void setPackId(String pack_id)
	{
		this.pack_id = pack_id;
	}
	public Boolean getSended()
	{
		return sended;
	}
	public void setSended(Boolean sended)
	{
		this.sended = sended;
	}

    /**
     * Fields are joined with no delimiter, and a null field appears as the text "null"; lat
     * "5210", lon "2101", add_date "1200" and speed "5" give "5210210112005*".
     */
    public String getUssdFormat()
    {
        return lat+lon+add_date+speed+"*";
    }

    public String getGPRSFormat()
    {
        return lat+lon+add_date+pack_id+azim+azim_c+speed+"*";
    }

	@Override
	public String toString()
	{
		// Separates lat, lon and add_date with single spaces.
		return lat+" "+lon+" "+add_date;
	}
}
