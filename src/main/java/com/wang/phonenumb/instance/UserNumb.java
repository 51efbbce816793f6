/*
 * Mutable holder for a numb, a vnumb and an int time, with plain getters and setters, no
 * validation, and a toString that prints all three.
 */
package com.wang.phonenumb.instance;

public class UserNumb {

	@Override
	public String toString() {
		return "UserNumb [numb=" + numb + ", vnumb=" + vnumb + ", time="
				+ time + "]";
	}

	private String numb;
	private String vnumb;
	private int time;

	public String getNumb() {
		return numb;
	}

	public void setNumb(String numb) {
		this.numb = numb;
	}

	public String getVnumb() {
		return vnumb;
	}

	public void setVnumb(String vnumb) {
		this.vnumb = vnumb;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

}
