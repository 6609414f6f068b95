package com.app.provisioning;

import java.nio.charset.StandardCharsets;

/**
 * Frames packets for protocols 4 and 5 as HTTP messages: the stored header, then the packet
 * between the start and end delimiters.
 */
public class HttpWrapUnwrap {

	public static class HttpData {
		/** 1 when the packet is Base64-encoded before it is wrapped. */
		public int encodeVal;
		public String httpHeader, httpHeaderStartDelimeter, httpHeaderEndDelimeter;
	}

	public HttpData httpData = new HttpData();

	/** Returns the header, the start delimiter, the first length bytes of packet and the end delimiter. */
	public byte[] wrapPacket(byte[] packet, int length) {
		byte[] header = (httpData.httpHeader + httpData.httpHeaderStartDelimeter).getBytes(StandardCharsets.ISO_8859_1);
		byte[] end = httpData.httpHeaderEndDelimeter.getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[header.length + length + end.length];
		System.arraycopy(header, 0, out, 0, header.length);
		System.arraycopy(packet, 0, out, header.length, length);
		System.arraycopy(end, 0, out, header.length + length, end.length);
		return out;
	}
}
