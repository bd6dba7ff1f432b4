/*
 * Plain holder for the partner's certification record. Every field but userid has a getter, and
 * nothing is checked or formatted here.
 */
package com.raltenex.znsign.obj;

/**
 * The partner's certification (login_rz): the bank account and the path of the certificate
 * picture.
 */
public class ObjRenzheng {
	private int id = 0;
	/**
	 * Write-only here, unlike id.
	 */
	private int userid = 0;
	private String cardname = "";
	private String bank = "";
	private String bankarea = "";
	private String bankname = "";
	/**
	 * The account number is kept as a string, so leading zeros and long digit runs survive
	 * unchanged.
	 */
	private String cardcode = "";
	/**
	 * Holds the path of the picture as text, not its bytes, unlike the img fields of Guanggao and
	 * Loading.
	 */
	private String renzhengpic = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getCardname() {
		return cardname;
	}

	public void setCardname(String cardname) {
		this.cardname = cardname;
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getBankarea() {
		return bankarea;
	}

	public void setBankarea(String bankarea) {
		this.bankarea = bankarea;
	}

	public String getBankname() {
		return bankname;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	public String getCardcode() {
		return cardcode;
	}

	public void setCardcode(String cardcode) {
		this.cardcode = cardcode;
	}

	public String getRenzhengpic() {
		return renzhengpic;
	}

	public void setRenzhengpic(String renzhengpic) {
		this.renzhengpic = renzhengpic;
	}
}
