/*
 * Plain holder for the user's contact details, filled through the setters. id and userid are
 * write-only and the rest can be read back.
 */
package com.raltenex.znsign.obj;

/**
 * The user's details from getuserinfo: region, address and phone.
 */
public class ObjUserinfo {
	/**
	 * The record's own id, separate from userid.
	 */
	private int id = 0;
	private int userid = 0;
	private String province = "";
	private String city = "";
	private String area = "";
	private String address = "";
	/**
	 * Kept as text, so a leading 0 or a + in the number survives unchanged.
	 */
	private String phone = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
