/*
 * Holds the user columns as private fields with setters only and no getters, so code holding a
 * User can write each value but cannot read it back through this class.
 */
package com.selvitro.nova.sql.models;

/**
 * One row of the user table.
 */
public class User {
	private long id;
	private String companyName;
	private String postAddress;
	private String proxyAddress;
	private String role;
	private String login;

	public void setId(long id) {
		this.id = id;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setPostAddress(String postAddress) {
		this.postAddress = postAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
