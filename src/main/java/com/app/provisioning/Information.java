package com.app.provisioning;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;

/**
 * The device details that provisioning sends to the server.
 */
public class Information {

	/** The phone's IMEI; null when the phone gives none. */
	public String imei;
	public StringBuilder builder = new StringBuilder();
	/** The name of the mobile network operator; null without telephony. */
	public String network;

	public Information(Context context) {
		builder.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" Android ")
				.append(Build.VERSION.RELEASE);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
			network = telephony.getNetworkOperatorName();
	}

	/**
	 * The payload, as "key=value" lines in UTF-8: the request's kind (proxy, prov), then the device
	 * and network details.
	 */
	public byte[] createInformation(boolean proxy, String deviceMainParameter, String device, String phoneIMEI,
			String macAddress, boolean prov) {
		imei = phoneIMEI;
		String text = "proxy=" + proxy + "\nprov=" + prov + "\ndevice=" + deviceMainParameter + "\ndisplay=" + device
				+ "\nimei=" + imei + "\nmac=" + macAddress + "\nnetwork=" + network + "\ndetails=" + builder;
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
