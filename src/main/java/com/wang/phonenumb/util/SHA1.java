/*
 * Computes the SHA-1 hex digest of a string with the standard MessageDigest.
 */
package com.wang.phonenumb.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	/**
	 * The SHA-1 of the string's UTF-8 bytes as 40 lower-case hex digits.
	 */
	public static String hex_sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Negative bytes print as their unsigned value, so -1 becomes "ff" and every byte
				// gives two digits.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
