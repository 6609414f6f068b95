package com.app.provisioning;

import com.app.provisioning.ConfigurationConstants.RequestType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import opt.log.OmLogger;

/**
 * Sends a request to the provisioning server on its own connection; the server answers on the
 * connection that the caller opened before.
 */
public class FreeProvTcp {

	byte[] info;
	String ip;
	int port;
	RequestType rqst;

	public FreeProvTcp(byte[] info, String ip, int port, RequestType rqst) {
		this.info = info;
		this.ip = ip;
		this.port = port;
		this.rqst = rqst;
	}

	/** Writes info behind a two-byte big-endian length, as ProviderTcp's hello, then closes. */
	public void sendPacket() throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 10000);
			byte[] packet = new byte[info.length + 2];
			packet[0] = (byte) ((info.length >> 8) & 0xff);
			packet[1] = (byte) (info.length & 0xff);
			System.arraycopy(info, 0, packet, 2, info.length);
			OutputStream output = socket.getOutputStream();
			output.write(packet);
			output.flush();
			OmLogger.logger.info("[" + rqst + "] FreeProvTcp sent " + packet.length + " bytes to " + ip + ":" + port);
		} finally {
			socket.close();
		}
	}
}
