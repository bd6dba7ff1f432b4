/*
 * Plain holder for one start-up picture, filled through the setters. showload can be written but
 * is never read back through this class.
 */
package com.raltenex.znsign.obj;

/**
 * A start-up picture: the server's id, how long it shows (ms), its path and whether the server
 * asked to show it. Strings start empty and numbers 0; img stays null until picture bytes are
 * stored.
 */
public class Loading {
	private int id = 0;
	/**
	 * 0 until set, so a picture whose time was never filled shows for no time at all.
	 */
	private int showtime = 0;
	private String url = "";
	private int showload = 0;
	/**
	 * The same array object is stored and returned, so a caller that changes it changes what this
	 * holds.
	 */
	private byte[] img = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getShowtime() {
		return showtime;
	}

	public void setShowtime(int showtime) {
		this.showtime = showtime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setShowload(int showload) {
		this.showload = showload;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}
}
