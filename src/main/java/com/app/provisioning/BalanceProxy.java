package com.app.provisioning;

/** TODO skeleton */
public class BalanceProxy {
	public static byte[] getProxyPacket(byte[] data, int length) {
		return data;
	}
}
