/*
 * Carries one route as mutable fields, each with a getter and a setter, storing values as given
 * with no checks or conversion.
 */
package com.selvitro.nova.sql.models;

/**
 * One row of the route table. Every field except id is text, as stored.
 */
public class Routes {
	private long id;
	private String external_id;
	private String route_name;
	private String route_from;
	private String route_to;
	private String start_date;
	private String end_date;
	/**
	 * A count kept as text: in the tests a mobile route stored with "4" reads "5" after one point
	 * is added.
	 */
	private String amount_points;
	private String route_time;
	private String route_km;
	/**
	 * Text such as "W kolejce", "W realizacji", "Zakończono" or "2" in the tests. It decides which
	 * start-screen tab and label a route gets.
	 */
	private String status;
	private String imsi;
	/**
	 * Comma-separated text such as "11,12" in the tests, or empty.
	 */
	private String poi_order;
	private String route_type;
	/**
	 * "PANEL" or "MOBILE" in the tests.
	 */
	private String create_type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getExternal_id() {
		return external_id;
	}

	public void setExternal_id(String external_id) {
		this.external_id = external_id;
	}

	public String getRoute_name() {
		return route_name;
	}

	public void setRoute_name(String route_name) {
		this.route_name = route_name;
	}

	public String getRoute_from() {
		return route_from;
	}

	public void setRoute_from(String route_from) {
		this.route_from = route_from;
	}

	public String getRoute_to() {
		return route_to;
	}

	public void setRoute_to(String route_to) {
		this.route_to = route_to;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getAmount_points() {
		return amount_points;
	}

	public void setAmount_points(String amount_points) {
		this.amount_points = amount_points;
	}

	public String getRoute_time() {
		return route_time;
	}

	public void setRoute_time(String route_time) {
		this.route_time = route_time;
	}

	public String getRoute_km() {
		return route_km;
	}

	public void setRoute_km(String route_km) {
		this.route_km = route_km;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getPoi_order() {
		return poi_order;
	}

	public void setPoi_order(String poi_order) {
		this.poi_order = poi_order;
	}

	public String getRoute_type() {
		return route_type;
	}

	public void setRoute_type(String route_type) {
		this.route_type = route_type;
	}

	public String getCreate_type() {
		return create_type;
	}

	public void setCreate_type(String create_type) {
		this.create_type = create_type;
	}
}
