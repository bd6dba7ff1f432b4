/*
 * Plain holder for one row of the order list, the short form of ObjOrderinfo. id and addtime can
 * only be written.
 */
package com.raltenex.znsign.obj;

/**
 * One row of getorderlist. addtime is in milliseconds.
 */
public class ObjOrderlist {
	private int id = 0;
	private String nickname = "";
	/**
	 * The only field the detail page needs from a row: OrderInfoTest opens an order by setting
	 * just this on a fresh instance.
	 */
	private String ordernum = "";
	private int status = 0;
	private String classname = "";
	private double addtime = 0;
	/**
	 * A double, so list texts show amounts such as "3000.0".
	 */
	private double price = 0;

	public void setId(int id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getOrdernum() {
		return ordernum;
	}

	public void setOrdernum(String ordernum) {
		this.ordernum = ordernum;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public void setAddtime(double addtime) {
		this.addtime = addtime;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
