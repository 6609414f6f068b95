package com.app.provisioning;

import android.content.Context;

/** TODO skeleton */
public class Information {
	public String imei;
	public StringBuilder builder = new StringBuilder();
	public String network;

	public Information(Context context) {
	}

	public byte[] createInformation(boolean proxy, String deviceMainParameter, String device, String phoneIMEI,
			String macAddress, boolean prov) {
		return new byte[0];
	}
}
