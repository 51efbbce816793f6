/*
 * Static helpers for mainland mobile numbers: a strict format check and a spaced form for display.
 */
package com.wang.phonenumb.util;

public class PhoneNumbFormat {

	/**
	 * An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits.
	 */
	public static boolean isMobileNO(String numb) {
		// matches needs the whole string to fit, so spaces or a +86 prefix fail, and null throws.
		return numb.matches("1[3-9]\\d{9}");
	}

	/**
	 * Groups a number 3-4-rest, e.g. "13812345678" becomes "138 1234 5678". Null or shorter
	 * values are returned unchanged.
	 */
	public static String showNumbNoSqlit(String numb) {
		if (numb != null && numb.length() >= 11) {
			// Digits past the eleventh stay in the last group.
			return numb.substring(0, 3) + " " + numb.substring(3, 7) + " "
					+ numb.substring(7);
		}
		return numb;
	}
}
