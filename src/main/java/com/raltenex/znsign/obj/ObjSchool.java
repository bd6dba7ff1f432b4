/*
 * Plain holder for one school or agency, filled through the setters from a listing and read back
 * by the pages that show it. Obj_hezuoer extends this class without adding anything, so the
 * logged-in partner's own school uses these same fields and accessors. Every string starts empty
 * and every number starts at 0, so no getter ever returns null for an instance that was never
 * filled. The only id is schoolid; there is no separate record id.
 */
package com.raltenex.znsign.obj;

/**
 * A school or agency as getschool lists it. power 0 is a driving school, 1 or 2 an agency.
 */
public class ObjSchool {
	/**
	 * The school's id. The tests sign up with schoolid 1 for a school and 2 for an agency.
	 */
	private int schoolid = 0;
	private String address = "";
	private int userid = 0;
	private String city = "";
	private String province = "";
	private String district = "";
	private String info = "";
	private String logo = "";
	/**
	 * One string for all picture paths, not a list; any splitting is left to the reader.
	 */
	private String piclist = "";
	private String schoolname = "";
	private String tel = "";
	/**
	 * status and rzmsg are kept exactly as sent; nothing here ties one to the other.
	 */
	private int status = 0;
	private String rzmsg = "";
	/**
	 * Starts at 0, so a school whose power was never set counts as a driving school.
	 */
	private int power = 0;
	private String appurl = "";

	public int getSchoolid() {
		return schoolid;
	}

	public void setSchoolid(int schoolid) {
		this.schoolid = schoolid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setPiclist(String piclist) {
		this.piclist = piclist;
	}

	public String getSchoolname() {
		return schoolname;
	}

	public void setSchoolname(String schoolname) {
		this.schoolname = schoolname;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setRzmsg(String rzmsg) {
		this.rzmsg = rzmsg;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public String getAppurl() {
		return appurl;
	}

	public void setAppurl(String appurl) {
		this.appurl = appurl;
	}

	/**
	 * These getters appear after the setters but read the same fields.
	 */
	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}

	public String getDistrict() {
		return district;
	}

	public String getPiclist() {
		return piclist;
	}

	public String getTel() {
		return tel;
	}

	public String getRzmsg() {
		return rzmsg;
	}
}
