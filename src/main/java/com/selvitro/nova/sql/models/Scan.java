/*
 * Holds one scan as mutable fields set one by one. created_at and imsi have setters only, while
 * id, number, to_who and address can also be read back.
 */
package com.selvitro.nova.sql.models;

/**
 * One scanned package of a mobile route; created_at holds the scan table's day column.
 */
public class Scan {
	private long id;
	private String created_at;
	private String imsi;
	/**
	 * The number is text, so leading zeros are kept as given.
	 */
	private String number;
	private String to_who;
	private String address;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTo_who() {
		return to_who;
	}

	public void setTo_who(String to_who) {
		this.to_who = to_who;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
