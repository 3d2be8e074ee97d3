package com.dalvonix.hzwallpaperboxhd.util;

import java.util.regex.Pattern;

public class Regex {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	/**
	 * True for a well-formed e-mail address of at least minLength characters.
	 */
	public static boolean checkEmail(String email, int minLength) {
		// A null address is false.
		return email != null && email.length() >= minLength && EMAIL.matcher(email).matches();
	}
}
