/*
 * Plain holder for one class offered by a school. Each value is filled through a setter, and info
 * and logo are write-only here.
 */
package com.raltenex.znsign.obj;

/**
 * A class of a school (getclasslist). price and yongjin (the commission) are in yuan.
 */
public class ObjClass {
	private int id = 0;
	private String info = "";
	private String logo = "";
	/**
	 * A double, so string concatenation prints whole amounts with a trailing ".0", for example
	 * 3000 as "3000.0".
	 */
	private double price = 0;
	/**
	 * Links the class to its ObjSchool by that class's schoolid.
	 */
	private int schoolid = 0;
	private String title = "";
	private double yongjin = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getSchoolid() {
		return schoolid;
	}

	public void setSchoolid(int schoolid) {
		this.schoolid = schoolid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getYongjin() {
		return yongjin;
	}

	public void setYongjin(double yongjin) {
		this.yongjin = yongjin;
	}
}
