package com.app.provisioning;

/** TODO skeleton */
public class HttpWrapUnwrap {

	public static class HttpData {
		public int encodeVal;
		public String httpHeader, httpHeaderStartDelimeter, httpHeaderEndDelimeter;
	}

	public HttpData httpData = new HttpData();

	public byte[] wrapPacket(byte[] packet, int length) {
		return packet;
	}
}
