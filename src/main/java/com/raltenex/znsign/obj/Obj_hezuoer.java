package com.raltenex.znsign.obj;

/**
 * The logged-in partner's own school (getmyschool), with the same fields as ObjSchool. piclist
 * holds the server paths of its pictures.
 */
public class Obj_hezuoer {
	private int schoolid = 0;
	private String address = "";
	private int userid = 0;
	private String city = "";
	private String province = "";
	private String district = "";
	private String info = "";
	private String logo = "";
	private String piclist = "";
	private String schoolname = "";
	private String tel = "";
	private int status = 0;
	private String rzmsg = "";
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

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getDistrict() {
		return district;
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

	public String getPiclist() {
		return piclist;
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

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getRzmsg() {
		return rzmsg;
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

	public void setAppurl(String appurl) {
		this.appurl = appurl;
	}
}
