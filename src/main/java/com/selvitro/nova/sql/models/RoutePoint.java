/*
 * Carries one route_points row as mutable fields, each with a getter and a setter and no checks.
 * Apart from id, every value is a String, coordinates, times and distances included, so callers
 * parse what they need.
 */
package com.selvitro.nova.sql.models;

/**
 * One point of a route, a row of the route_points table.
 */
public class RoutePoint {
	/**
	 * id is the only numeric field, a long that stays 0 on a new object until setId.
	 */
	private long id;
	private String external_id;
	private String route_id;
	private String point_name;
	/**
	 * The number is text, so sorting points by it as strings puts "10" before "2".
	 */
	private String point_number;
	/**
	 * Planned and real times are plain text and are null on a new object until set.
	 */
	private String planned_arrival;
	private String planned_departure;
	private String address;
	private String km;
	private String stop_time;
	private String drive_time;
	/**
	 * Latitude and longitude are strings, so any distance or comparison needs parsing first, and a
	 * malformed value only shows up then.
	 */
	private String lat;
	private String lon;
	private String phone;
	private String status;
	private String real_start;
	private String real_stop;
	private String gln;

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

	public String getRoute_id() {
		return route_id;
	}

	public void setRoute_id(String route_id) {
		this.route_id = route_id;
	}

	public String getPoint_name() {
		return point_name;
	}

	public void setPoint_name(String point_name) {
		this.point_name = point_name;
	}

	public String getPoint_number() {
		return point_number;
	}

	public void setPoint_number(String point_number) {
		this.point_number = point_number;
	}

	public String getPlanned_arrival() {
		return planned_arrival;
	}

	public void setPlanned_arrival(String planned_arrival) {
		this.planned_arrival = planned_arrival;
	}

	public String getPlanned_departure() {
		return planned_departure;
	}

	public void setPlanned_departure(String planned_departure) {
		this.planned_departure = planned_departure;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getKm() {
		return km;
	}

	public void setKm(String km) {
		this.km = km;
	}

	public String getStop_time() {
		return stop_time;
	}

	public void setStop_time(String stop_time) {
		this.stop_time = stop_time;
	}

	public String getDrive_time() {
		return drive_time;
	}

	public void setDrive_time(String drive_time) {
		this.drive_time = drive_time;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReal_start() {
		return real_start;
	}

	public void setReal_start(String real_start) {
		this.real_start = real_start;
	}

	public String getReal_stop() {
		return real_stop;
	}

	public void setReal_stop(String real_stop) {
		this.real_stop = real_stop;
	}

	public String getGln() {
		return gln;
	}

	public void setGln(String gln) {
		this.gln = gln;
	}
}
