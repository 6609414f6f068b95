package com.app.provisioning;

import java.util.Arrays;

/**
 * Balance replies that came through the dialer proxy carry its routing header in front.
 */
public class BalanceProxy {

	/** The bytes after the 8-byte header of DialerProxyLocalReceiverThread.addDialerProxyHeader. */
	public static byte[] getProxyPacket(byte[] data, int length) {
		return Arrays.copyOfRange(data, 8, length);
	}
}
