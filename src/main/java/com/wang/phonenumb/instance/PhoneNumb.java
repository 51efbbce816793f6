/*
 * Plain holder for a bound number or blacklist row, filled through setters; the class comment
 * gives the operators codes.
 */
package com.wang.phonenumb.instance;

/**
 * A bound number or a blacklist entry. operators: 1 移动, 2 联通, 3 电信.
 */
public class PhoneNumb {
	private String numb;
	private int operators;
	private String relegation;
	private String bid;
	private String classname;
	private String vid;

	public String getNumb() {
		return numb;
	}

	public void setNumb(String numb) {
		this.numb = numb;
	}

	public int getOperators() {
		return operators;
	}

	public void setOperators(int operators) {
		this.operators = operators;
	}

	public String getRelegation() {
		return relegation;
	}

	public void setRelegation(String relegation) {
		this.relegation = relegation;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	/**
	 * classname and vid have setters and no getters, so this class never hands them back.
	 */
	public void setClassname(String classname) {
		this.classname = classname;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}
}
