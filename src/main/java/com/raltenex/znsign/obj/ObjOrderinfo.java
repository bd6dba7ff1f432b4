/*
 * Plain holder for the full detail of one order, filled field by field from the server's reply and
 * read back by the pages that show or act on it. It keeps both the names and the ids of the school
 * and the class, so a page can show the names and still send the ids back to the server. address,
 * info, payorder and changetime are write-only here. Every field has a usable default (0 or an
 * empty string), so a half-filled instance never returns null.
 */
package com.raltenex.znsign.obj;

/**
 * One order as getorderinfo returns it. addtime and changetime are in milliseconds.
 */
public class ObjOrderinfo {
	/**
	 * The record's own id, kept apart from userid, the owner of the order.
	 */
	private int id = 0;
	private int userid = 0;
	private String nickname = "";
	private String phonenum = "";
	private String address = "";
	private String info = "";
	private int power = 0;
	/**
	 * The order number string, which is the key the order is looked up by. The tests query the
	 * server with ordernum= and never with id.
	 */
	private String ordernum = "";
	private String payorder = "";
	/**
	 * Kept as the server sends it, so any mapping from number to text lives in the page that shows
	 * it.
	 */
	private int status = 0;
	private String schoolname = "";
	private String classname = "";
	private int classid = 0;
	private int schoolid = 0;
	/**
	 * Amount as a double, so whole yuan print as "3000.0".
	 */
	private double price = 0;
	/**
	 * Milliseconds as a double; changetime can be set but not read back here.
	 */
	private double addtime = 0;
	private double changetime = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public String getOrdernum() {
		return ordernum;
	}

	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}

	public void setPayorder(String payorder) {
		this.payorder = payorder;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSchoolname() {
		return schoolname;
	}

	public void setSchoolname(String schoolname) {
		this.schoolname = schoolname;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public int getClassid() {
		return classid;
	}

	public void setClassid(int classid) {
		this.classid = classid;
	}

	public int getSchoolid() {
		return schoolid;
	}

	public void setSchoolid(int schoolid) {
		this.schoolid = schoolid;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getAddtime() {
		return addtime;
	}

	public void setAddtime(double addtime) {
		this.addtime = addtime;
	}

	public void setChangetime(double changetime) {
		this.changetime = changetime;
	}
}
