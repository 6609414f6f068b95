package com.app.provisioning;

import com.app.provisioning.ConfigurationConstants.RequestType;

/** TODO skeleton */
public class FreeProvTcp {
	public FreeProvTcp(byte[] info, String ip, int port, RequestType rqst) {
	}

	public void sendPacket() {
	}
}
