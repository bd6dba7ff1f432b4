/*
 * A plain holder filled through its setters. An unset object reads as id 0 with an empty name and
 * parent 0, the same parent a province has.
 */
package com.raltenex.znsign.obj;

/**
 * One row of area_table: a province, city or district, and the id of its parent (0 for a
 * province).
 */
public class AreaObj {
	private int id = 0;
	private String namestr = "";
	private int parentid = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNamestr() {
		return namestr;
	}

	public void setNamestr(String namestr) {
		this.namestr = namestr;
	}

	public int getParentid() {
		return parentid;
	}

	public void setParentid(int parentid) {
		this.parentid = parentid;
	}
}
