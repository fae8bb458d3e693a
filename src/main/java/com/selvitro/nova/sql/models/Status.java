/*
 * Holds one row of the status table as StatusDataSource reads it: a long id and six text fields
 * for name, value, color, active, types and grupa. It has no logic. StatusDataSource fills it by
 * column position and reads it field by field when syncing.
 */
package com.selvitro.nova.sql.models;

public class Status {
	private long id;
	private String name;
	private String value;
	private String color;
	/**
	 * Kept as text; StatusDataSource treats the value "0" as inactive and leaves such rows out of
	 * getAll.
	 */
	private String active;
	private String types;
	private String grupa;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}


	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}
	public String getGrupa() {
		return grupa;
	}

	public void setGrupa(String grupa) {
		this.grupa = grupa;
	}
}
