/*
 * Small stand-in for the outside device-location SDK (com.baidu.location), which can't be had
 * here. Only the members the app calls are present.
 */
package com.baidu.location;

/**
 * One location result. A fix carries the coordinates and the place names; a failed request carries
 * only an error type. Place names start empty, never null.
 */
public class BDLocation {
	/** A fix taken from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** No fix could be taken: no last known location, or the permission was refused. */
	public static final int TypeCriteriaException = 62;
	/** A fix taken from the network or passive provider. */
	public static final int TypeNetWorkLocation = 161;
	/** A fix was taken but no place name was found for it. */
	public static final int TypeServerError = 167;

	private int locType = TypeCriteriaException;
	private double latitude = 0;
	private double longitude = 0;
	private String province = "";
	private String city = "";
	private String district = "";

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province == null ? "" : province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city == null ? "" : city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district == null ? "" : district;
	}
}
