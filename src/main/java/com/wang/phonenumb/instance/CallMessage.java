/*
 * Plain holder for one row of the call and message lists, filled through setters; the class
 * comment gives the codes for type, isnew and operator.
 */
package com.wang.phonenumb.instance;

/**
 * A call or system message row. type: 0 received, 1 missed, 2 blocked, 3 system message, 4
 * section title (its text in phone). isnew "1" is unread. time is the server's time in seconds,
 * as digits. operator: 1 移动, 2 联通, 3 电信.
 */
public class CallMessage {
	private String id;
	private String title;
	private String isnew;
	private String phone;
	/**
	 * Holds digits of seconds, so parse it to a long before passing it to Tools.dateFormat, which
	 * takes seconds.
	 */
	private String time;
	private String area;
	private int operator;
	/**
	 * Has a setter and no getter, so nothing outside can read it back.
	 */
	private String messageId;
	private int type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIsnew() {
		return isnew;
	}

	public void setIsnew(String isnew) {
		this.isnew = isnew;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
