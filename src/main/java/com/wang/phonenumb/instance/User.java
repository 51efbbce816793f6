/*
 * Profile holder with setters only: id, main number, nickname, icon and bind count go in, and
 * nothing in this class reads them back.
 */
package com.wang.phonenumb.instance;

public class User {
	private int id;
	private String mainNumb;
	private String nickName;
	private String icon;
	private int numberOfBind;

	public void setId(int id) {
		this.id = id;
	}

	public void setMainNumb(String mainNumb) {
		this.mainNumb = mainNumb;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setNumberOfBind(int numberOfBind) {
		this.numberOfBind = numberOfBind;
	}
}
