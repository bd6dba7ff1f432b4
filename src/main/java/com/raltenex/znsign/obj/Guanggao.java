/*
 * Plain holder for one banner as the server describes it: callers fill it through the setters and
 * read it back, and nothing here checks or converts a value.
 */
package com.raltenex.znsign.obj;

/**
 * A banner: its id, picture path, link, how the link opens (type, the server's isout: 0 browser,
 * 1 in the app) and the picture bytes, null until downloaded.
 */
public class Guanggao {
	private int id = 0;
	private String imgurl = "";
	private String link = "";
	private int type = 0;
	/**
	 * The setter keeps the caller's array itself and the getter hands that same array out, so a
	 * change through either reference shows in both.
	 */
	private byte[] img = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getimgurl() {
		return imgurl;
	}

	public void setimgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}
}
