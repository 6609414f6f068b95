package com.app.provisioning;

/** TODO skeleton */
public class Transport_Type {
	public static int balanceThreadRunning, balanceSlotRestart;
	public static boolean showInit = true;
	public static IncomingInformation provInfo;

	/** Starts provisioning on a background thread, unless CallUtils.flagStopProv is set. */
	public static void startProvisioning() {
	}

	/** Asks for the balance, or restarts the slots of the request that runs. */
	public static void requestBalance() {
	}
}
