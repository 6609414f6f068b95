package com.app.provisioning;

/** TODO skeleton */
public class IncomingInformation {
	public static boolean stopBalanceRequest, balSipFlag, BalProxyFlag, ignoreMoreReq, isBsEnabled;

	public static String hexToString(String hex) {
		return hex;
	}

	public void processInformation(byte[] data, int length, boolean tcp) {
	}

	public void setSettingsAgain(IncomingInformation info) {
	}

	public void processBalanceInformation(byte[] data, int length) {
	}
}
