package com.app.provisioning;

/** TODO skeleton: the server name of the pseudo-SSL hello, set from provisioning. */
public class Send_PseudoSsl {
	public static String sni;

	public static String getSni() {
		return sni;
	}
}
