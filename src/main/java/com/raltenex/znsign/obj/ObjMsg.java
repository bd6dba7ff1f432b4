/*
 * Plain holder for one message, filled and read through matching getters and setters with no
 * checks.
 */
package com.raltenex.znsign.obj;

/**
 * A message from getmsg or msg_table. type is system or person; addtime is in milliseconds.
 */
public class ObjMsg {
	private int id = 0;
	private String title = "";
	private String content = "";
	/**
	 * Starts empty, so until it is set a message is neither system nor person.
	 */
	private String type = "";
	/**
	 * Milliseconds held as a double, 0 until set.
	 */
	private double addtime = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public double getAddtime() {
		return addtime;
	}

	public void setAddtime(double addtime) {
		this.addtime = addtime;
	}
}
