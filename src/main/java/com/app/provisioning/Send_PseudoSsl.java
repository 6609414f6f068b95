package com.app.provisioning;

/** TODO skeleton */
public class Send_PseudoSsl {
	public static String getSni() {
		return "";
	}
}
