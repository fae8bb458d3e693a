/*
 * Holds one chat message as plain fields, each with a getter and a setter and no other logic; id
 * is a long and every other field is a String.
 */
package com.selvitro.nova.sql.models;

public class Chat {
	private long id;
	private String chat_id;
	private String date_add;
	private String is_user;
	private String sender_id;
	private String text;
	private String whoWrite;
	/**
	 * Read and written only through getField and setField.
	 */
	private String Field7;
	private String imsi;
	private String external_id;
	public String getText() {
		return text;
	}
	/**
	 * The setter is spelled settext in lower case, so callers must use that spelling.
	 */
	public void settext(String text) {
		this.text = text;
	}
	/**
	 * is_user is exposed as getIsUser/setIsUser and sender_id as getSenderId/setSenderId, so the
	 * accessor names differ from the field names.
	 */
	public String getIsUser() {
		return is_user;
	}
	public void setIsUser(String is_user) {
		this.is_user = is_user;
	}
	public String getSenderId() {
		return sender_id;
	}
	public void setSenderId(String sender_id) {
		this.sender_id = sender_id;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getChatId() {
		return chat_id;
	}
	public void setChatId(String chat_id) {
		this.chat_id = chat_id;
	}
	public String getDateAdd() {
		return date_add;
	}
	public void setDateAdd(String date_add) {
		this.date_add = date_add;
	}
	public String getField() {
		return Field7;
	}
	public void setField(String Field7) {
		this.Field7 = Field7;
	}
	public String getImsi() {
		return imsi;
	}
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}
	public String getWhoWrite() {
		return whoWrite;
	}
	public void setWhoWrite(String whoWrite) {
		this.whoWrite = whoWrite;
	}

	/**
	 * external_id keeps its underscore in the accessor names, unlike the other fields.
	 */
	public String getExternal_id() {
		return external_id;
	}

	public void setExternal_id(String external_id) {
		this.external_id = external_id;
	}
}
