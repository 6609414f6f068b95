package com.app.provisioning;

/** Where and how DialerProxy reaches the remote proxy: the network protocol number, IP and port from provisioning. */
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
