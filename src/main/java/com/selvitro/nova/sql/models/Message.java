/*
 * Plain holder for a message with an id, a type, two content strings and a url, all set and read
 * through getters and setters with no logic.
 */
package com.selvitro.nova.sql.models;

public class Message {
	private long id;
	private String typ;
	private String content1;
	private String content2;
	private String url;

	// setters and getters

	public String getContent1() {
		return content1;
	}

	public void setContent1(String content1) {
		this.content1 = content1;
	}

	public String getContent2() {
		return content2;
	}

	public void setContent2(String content2) {
		this.content2 = content2;
	}

	/**
	 * The type is stored in the field typ but exposed as getType and setType.
	 */
	public String getType() {
		return typ;
	}

	public void setType(String typ) {
		this.typ = typ;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
