/*
 * Plain holder for one named setting: a long id plus name and value strings, read and written
 * through getters and setters with no logic.
 */
package com.selvitro.nova.sql.models;

public class Settings {
	private long id;
	private String value;
	private String name;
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
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
}
