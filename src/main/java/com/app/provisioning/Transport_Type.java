package com.app.provisioning;

import android.content.SharedPreferences;

import com.app.provisioning.ConfigurationConstants.RequestType;
import com.app.rflSmart.CallUtils;
import com.app.rflSmart.MainActivity;

/**
 * Starts the requests to the provisioning server, whose addresses come from the settings
 * prov_server_ip, prov_server_port, prov_transport ("tcp" or "udp"), prov_request_port (where
 * FreeProvTcp sends, on the same host) and prov_request (PROV, PROVIDER_BI or PROVIDER_UNI).
 */
public class Transport_Type {

	/** Action codes of the request header (byte 7), telling the server what is asked. */
	public static final int ACTION_PROV = 1, ACTION_BALANCE = 2;

	/** 1 while a balance request runs. */
	public static int balanceThreadRunning;
	/** 1 asks the running balance request to start its slots again. */
	public static int balanceSlotRestart;
	public static boolean showInit = true;
	public static IncomingInformation provInfo;

	/** Starts provisioning on a background thread, unless CallUtils.flagStopProv is set. */
	public static void startProvisioning() {
		if (CallUtils.flagStopProv)
			return;
		new Thread(new Runnable() {
			public void run() {
				play(RequestType.valueOf(MainActivity.mPrefs.getString("prov_request", "PROV")), ACTION_PROV);
			}
		}).start();
	}

	/** Asks for the balance, or restarts the slots of the request that runs. */
	public static void requestBalance() {
		if (balanceThreadRunning != 0) {
			balanceSlotRestart = 1;
			return;
		}
		IncomingInformation.stopBalanceRequest = false;
		new Thread(new Runnable() {
			public void run() {
				play(RequestType.BALANCE, ACTION_BALANCE);
			}
		}).start();
	}

	static int play(RequestType rqst, int action) {
		SharedPreferences prefs = MainActivity.mPrefs;
		String ip = prefs.getString("prov_server_ip", "prov.example.net");
		int port = Integer.parseInt(prefs.getString("prov_server_port", "4050"));
		if (prefs.getString("prov_transport", "tcp").equalsIgnoreCase("udp"))
			return new ProviderUDP(ip, port, rqst, ProvisioningInformation.getProvInfo(), action).play();
		return new ProviderTcp(ip, port, rqst, ProvisioningInformation.getProvInfo(), action,
				Integer.parseInt(prefs.getString("prov_request_port", "4051")), ip).play();
	}
}
