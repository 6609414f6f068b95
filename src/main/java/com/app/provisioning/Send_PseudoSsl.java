package com.app.provisioning;

/** The server name that the pseudo-SSL hello carries, set from provisioning. */
public class Send_PseudoSsl {
	public static String sni;

	public static String getSni() {
		return sni;
	}
}
