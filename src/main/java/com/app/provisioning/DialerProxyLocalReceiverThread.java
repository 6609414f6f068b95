/*
 * Reads datagrams from the proxy's loopback socket in a loop, adds an 8-byte routing header to
 * each, and forwards the result over the upstream stream. The framing used for forwarding depends
 * on the configured protocol number. The header values come from static fields that are assigned
 * elsewhere, and datagrams are dropped until the address is set. The HTTP modes read their
 * wrapping header and delimiters from shared preferences again for every packet.
 */
package com.app.provisioning;

import android.util.Log;

import com.app.rflSmart.MainActivity;

import java.io.IOException;
import java.net.DatagramPacket;

import opt.log.OmLogger;
import opt.packet.Packet;

import org.apache.commons.codec.binary.Base64;

public class DialerProxyLocalReceiverThread implements Runnable {
	DialerProxy dialerProxy = null;

	public DialerProxyLocalReceiverThread(DialerProxy dialerProxy) {
		this.dialerProxy = dialerProxy;
	}

	/**
	 * Static, so all instances share them, and every call to addDialerProxyHeader reads their
	 * current values.
	 */
	public static String signal_proxy_ip;
	public static int signal_proxy_port = -1;
	public static int signal_proxy_protocol = -1;

	public static byte[] addDialerProxyHeader(byte[] cnsRegPacket, int packetSize, int firstByte) {

		byte[] outCnsRegPacket = new byte[packetSize + 8];
		int count = 0;

		if (signal_proxy_ip == null)
			return null;
		String[] iParts = signal_proxy_ip.split("\\.");
		byte[] ipv4 = new byte[4];

		for (count = 0; count < 4; count++) {
			ipv4[count] = (byte) (Integer.parseInt(iParts[count]) & 0xff);
		}

		outCnsRegPacket[0] = ipv4[0]; // MSB
		outCnsRegPacket[1] = ipv4[1];
		outCnsRegPacket[2] = ipv4[2];
		outCnsRegPacket[3] = ipv4[3]; // LSB
		// signal_proxy_port;
		outCnsRegPacket[4] = (byte) ((signal_proxy_port >> 8) & 0xff);
		outCnsRegPacket[5] = (byte) (signal_proxy_port & 0xff);
		// signal_proxy_protocol;
		outCnsRegPacket[6] = (byte) (signal_proxy_protocol & 0xff);
		outCnsRegPacket[7] = (byte) (firstByte & 0xff);
		System.arraycopy(cnsRegPacket, 0, outCnsRegPacket, 8, packetSize);

		return outCnsRegPacket;
	}

	public void run() {
		try {
			OmLogger.logger.info("[DIALER-PROXY] : Local Thread Created... : " + Thread.currentThread().getId());

			byte[] recvBuffer = new byte[1024];

			// receive blocks until a datagram arrives, so a change to the flag takes effect only
			// after the next datagram.
			while (dialerProxy.interruptSignal != true) {
				// The 1024-byte buffer is reused for every datagram, and longer datagrams are cut
				// to that size.
				DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);

				try {

					dialerProxy.receiverSocket.receive(recvPacket);
					// Records the dialer's address and port on the proxy for use by other code.
					dialerProxy.signalIpAddress = recvPacket.getAddress();
					dialerProxy.signalPort = recvPacket.getPort();
					// 0xF goes into header byte 7.
					byte[] outPacket = addDialerProxyHeader(recvPacket.getData(), recvPacket.getLength(), 0xF);
					if (outPacket == null) {
						OmLogger.logger.info("[DIALER-PROXY] : Forward IP not received yet...");
						continue;
					}

					
					switch(dialerProxy.dialerProxyConfig.getNetworkProtocol()){
					
					case 3:
						dialerProxy.dialerOutputStream.write(outPacket);
						dialerProxy.dialerOutputStream.flush();

						break;

					
					case 4:
					case 5:

						// The stored values are hex strings that hexToString decodes; if any is
						// empty, the packet is not sent.
						String headerInfo = MainActivity.sharedpreferences.getString("storeHttpHeader", "");
						String httpHeaderStartDelimeter = MainActivity.sharedpreferences.getString("storeStartDelim",
								"");

						String httpHeaderEndDelimeter = MainActivity.sharedpreferences.getString("storeEndDelim", "");

						dialerProxy.httpWrapUnwrap.httpData.encodeVal = MainActivity.sharedpreferences
								.getInt(MainActivity.SignalEncodeStore, -1);
						if (!(headerInfo.equalsIgnoreCase("")) && !(httpHeaderStartDelimeter.equalsIgnoreCase(""))

								&& !(httpHeaderEndDelimeter.equalsIgnoreCase(""))) {

							dialerProxy.httpWrapUnwrap.httpData.httpHeader = IncomingInformation.hexToString(headerInfo);
							dialerProxy.httpWrapUnwrap.httpData.httpHeaderStartDelimeter = IncomingInformation.hexToString(httpHeaderStartDelimeter);
							dialerProxy.httpWrapUnwrap.httpData.httpHeaderEndDelimeter = IncomingInformation.hexToString(httpHeaderEndDelimeter);

						} else {
							OmLogger.logger.info("[DIALER-PROXY] : Forward Headers not received yet...");
							break;

						}

						// When encodeVal is 1, the Base64 encoding covers the 8-byte header as
						// well as the payload, and is applied before HTTP wrapping.
						if (dialerProxy.httpWrapUnwrap.httpData.encodeVal == 1) {
							outPacket = new Base64().encode(outPacket);

						}
						outPacket = dialerProxy.httpWrapUnwrap.wrapPacket(outPacket, outPacket.length);

						dialerProxy.dialerOutputStream.write(outPacket);
						dialerProxy.dialerOutputStream.flush();
						break;
					case 6 :
						// Packets that arrive before the handshake finishes are dropped, not
						// queued.
						if (dialerProxy.sslWrapUnWrap.isHandShakingDone() == false) {
							OmLogger.logger.info("[DIALER-PROXY] : Handshake not complete yet...");
							break;

						}
						Packet sslBuf = new Packet(2048);
						sslBuf.appendInEnd(outPacket, 0, outPacket.length);
						dialerProxy.sslWrapUnWrap.pseudoSslWrap(sslBuf);
						dialerProxy.dialerOutputStream.write(sslBuf.buffer, sslBuf.bufferOffset, sslBuf.length());
						dialerProxy.dialerOutputStream.flush();
						break;
					// Writes a 2-byte big-endian length and then the packet; for example, a
					// 300-byte packet is preceded by 01 2C. Packets are at most 1032 bytes, which
					// fits in the 8192-byte buffer.
					case 2:	
						// Prefix the packet with its 16-bit length
						byte[] lengthPrefixed = new byte[8192];
						lengthPrefixed[0] = (byte) ((outPacket.length >> 8) & 0xFF);
						lengthPrefixed[1] = (byte) ((outPacket.length) & 0xFF);

						System.arraycopy(outPacket, 0, lengthPrefixed, 2, outPacket.length);

						dialerProxy.dialerOutputStream.write(lengthPrefixed, 0, outPacket.length + 2);
						dialerProxy.dialerOutputStream.flush();
						break;
					// Protocol 7 writes nothing from this loop.
					case 7:
						break;
					default:
						OmLogger.logger.info("Protocol not found...");
						break;
					}
					OmLogger.logger.info("[DIALER-PROXY] : Send Success : " + outPacket.length + " bytes");

				} catch (IOException e) {
					e.printStackTrace();
				}

			} // receive loop

			OmLogger.logger.info("[DIALER-PROXY] : Local Thread Closed... : " + Thread.currentThread().getId());
		} catch (Exception e) {
			OmLogger.logger.info(Log.getStackTraceString (e));
		}

	}
}
