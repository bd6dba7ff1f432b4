/*
 * Plain holder for one settlement record, filled through the setters. Only money, addtime and
 * status can be read back.
 */
package com.raltenex.znsign.obj;

/**
 * A settlement record from getjiesuanlist. Times are in milliseconds; status 0 settling, 1 paid
 * out, 2 can be settled.
 */
public class ObjMoney {
	private int id = 0;
	private double money = 0;
	/**
	 * Milliseconds are kept as a double rather than a long.
	 */
	private double addtime = 0;
	private double endtime = 0;
	/**
	 * The default 0 means a record whose status was never set reads as settling.
	 */
	private int status = 0;

	public void setId(int id) {
		this.id = id;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public double getAddtime() {
		return addtime;
	}

	public void setAddtime(double addtime) {
		this.addtime = addtime;
	}

	public void setEndtime(double endtime) {
		this.endtime = endtime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
