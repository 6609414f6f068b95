package com.app.provisioning;

/** TODO skeleton */
public class DialerProxyConfig {
	int networkProtocol;
	String networkIp;
	int networkPort;

	public DialerProxyConfig(int networkProtocol, String networkIp, int networkPort) {
		this.networkProtocol = networkProtocol;
		this.networkIp = networkIp;
		this.networkPort = networkPort;
	}

	public int getNetworkProtocol() {
		return networkProtocol;
	}

	public String getNetworkIp() {
		return networkIp;
	}

	public int getNetworkPort() {
		return networkPort;
	}
}
