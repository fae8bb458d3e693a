/*
 * Holds one packages row as private fields with get/set pairs, mutable and unchecked, so any
 * value, null included, is stored as given. Every column but id is a String, weight and capacity
 * among them, so numeric use means parsing at the reader.
 */
package com.selvitro.nova.sql.models;

/**
 * One package of a route point, a row of the packages table.
 */
public class Packages {
	/**
	 * id has only a setter, so it can be written to an object but not read back through this
	 * class.
	 */
	private long id;
	private String external_id;
	private String route_id;
	private String point_id;
	private String delivery_confirmation;
	private String package_number;
	/**
	 * Kept as the text given, with no unit or rounding applied here.
	 */
	private String weight;
	private String opis;
	private String status;
	private String capacity;

	public void setId(long id) {
		this.id = id;
	}

	public String getExternal_id() {
		return external_id;
	}

	public void setExternal_id(String external_id) {
		this.external_id = external_id;
	}

	public String getRoute_id() {
		return route_id;
	}

	public void setRoute_id(String route_id) {
		this.route_id = route_id;
	}

	public String getPoint_id() {
		return point_id;
	}

	public void setPoint_id(String point_id) {
		this.point_id = point_id;
	}

	public String getDelivery_confirmation() {
		return delivery_confirmation;
	}

	public void setDelivery_confirmation(String delivery_confirmation) {
		this.delivery_confirmation = delivery_confirmation;
	}

	public String getPackage_number() {
		return package_number;
	}

	public void setPackage_number(String package_number) {
		this.package_number = package_number;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCapacity() {
		return capacity;
	}

	public void setCapacity(String capacity) {
		this.capacity = capacity;
	}
}
