/*
 * Fetches provisioning details over UDP. play() sends a hello datagram with action 18 to ip:port,
 * allowing two attempts. It parses the reply as a count byte, that many entries of a four-byte
 * address and a two-byte port, and a four-byte identifier. PROV and BALANCE then call
 * startProcess(), which sends info, wrapped in the 14-byte header from createFreeAdditionalData(),
 * back to the same ip and port and passes the answer to IncomingInformation. Every other request
 * type hands the entry list to SettingsTunnel instead.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.provisioning.ConfigurationConstants.RequestType;
import com.app.rflSmart.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import opt.log.OmLogger;
import opt.utils.Utils;

import org.apache.commons.codec.binary.Base64;
import org.pjsip.pjsua2.SettingsTunnel;

public class ProviderUDP {

	/**
	 * Static, so the two attempts are shared by every instance; each play() starts it again at 1.
	 */
	public static int ctr = 1;

	String ip;
	int port;

	/**
	 * Milliseconds, set as the receive timeout on each socket, so a missing reply fails after 10
	 * s.
	 */
	int udpTimeout;
	byte[] info;

	long timeBalanceStart, timeBalanceEnd;

	IncomingInformation incInfo;
	int action;

	DatagramSocket clientSocket, recvSocket;
	DatagramPacket sendPacket;
	DatagramPacket receivePacket;

	ConfigurationConstants.RequestType rqst;

	/**
	 * 2048-byte hello reply buffer; a datagram may fill less of it, so receivedLength, not the
	 * array length, bounds the parsing.
	 */
	byte[] message_received;
	public ProviderUDP(String ip, int port, RequestType rqst,
			byte[] info, int action) {
		super();
		this.ip = ip;
		this.port = port;
		udpTimeout = 10000;
		message_received = new byte[2048];
		this.info = info;
		incInfo = new IncomingInformation();
		this.action = action;
		this.rqst = rqst;
	}

	/**
	 * Returns -1 when no reply arrives or the entry count does not fit, 1 after storing duplex
	 * details, and otherwise the last startProcess() result, or -1 if that stage throws.
	 */
	public int play() {

        OmLogger.logger.info("UDP Provider Play()");
		Base64 base = new Base64();
		long identifier;
		int receivedLength = 0;
		ctr = 1;
		while (ctr <= 2) {
            OmLogger.logger.info("UDP Provider Play()1");

			try {
                OmLogger.logger.info("UDP Provider Play()2");

				byte[] tempBuffer = new byte[1024];
				int length = MainActivity.getPort(0, 200);

				for (int i = 0; i < length; ++i) {
					tempBuffer[i] = (byte) MainActivity.getPort(0, 200);
				}

				tempBuffer = Arrays.copyOfRange(tempBuffer, 0, length);

				// Header with action 18 and identifier 0 around the generated payload bytes.
				byte[] helloPacket = createFreeAdditionalData(tempBuffer, 18, 0);

				clientSocket = new DatagramSocket();

				clientSocket.setSoTimeout(udpTimeout);

				sendPacket = new DatagramPacket(helloPacket, helloPacket.length,
						InetAddress.getByName(ip), port);
				clientSocket.send(sendPacket);
                OmLogger.logger.info("UDP Provider Play()3 :: " + ip + " : " + port);

				DatagramPacket receivePacket = new DatagramPacket(message_received,
						message_received.length);
				// Blocks until a datagram arrives or the 10 s timeout throws, which counts as a
				// failed attempt.
				clientSocket.receive(receivePacket);
                OmLogger.logger.info("UDP Provider Play()4");
				receivedLength = receivePacket.getLength();

				int totbytesread = receivePacket.getData().length;
				// DatagramPacket.getData() returns the buffer the packet was built on, so
				// message_received still refers to the reply bytes.
				message_received = receivePacket.getData();

				if (totbytesread < 0) {
					OmLogger.logger.info("Error 1");
					ctr++;
					continue;
				}

			} catch (Exception e) {
				OmLogger.logger
						.error("ng : Provisioning init exception:" + Log.getStackTraceString(e));
				// Closes only this attempt's socket; ctr++ gives one more try.
				if (clientSocket != null) {

					try {
						clientSocket.close();
					} catch (Exception e1) {
						OmLogger.logger
								.error("ng : Provisioning init exception:" + Log.getStackTraceString(e));
					}

				}
				ctr++;
				continue;
			}

			break;

		}

		// The reply is in message_received; the hello socket is not used again.
		if (clientSocket != null)
			clientSocket.close();

		StringBuilder ipList = new StringBuilder();
		StringBuilder portList = new StringBuilder();
		int pos = 0;
		int signalPort;

		// The reply is parsed for every request type, before the attempt counter is checked.
		byte counter = message_received[pos];
		pos += 1;
		String ipPacket;

		// The reply needs 1 + 6·count + 4 received bytes, so count 2 needs 17. With no reply at
		// all receivedLength is still 0, so this returns -1 for any count.
		if (counter < 0 || counter * 6 + 5 > receivedLength) {
			OmLogger.logger.error("[PROVIDER-DUPLEX] :: invalid entry count " + counter);
			return -1;
		}

		for (int i = 0; i < (counter * 6); i += 6) {
			ipPacket = Utils.fourByteToIp(message_received, pos);
			ipList.append(ipPacket);
			pos += 4;
			ipList.append(";");
			signalPort = Utils.twoByteToInt(message_received, pos);
			portList.append(signalPort);
			portList.append(";");
			pos += 2;
		}

		// The identifier follows the last entry: offset 13 for count 2.
		identifier = Utils.fourByteToLong(message_received, counter * 6 + 1);

		OmLogger.logger.info("[PROVIDER-DUPLEX] :: " + ipList.toString() + " : " + portList.toString());

        OmLogger.logger.info("UDP Provider Play()5");

		// ctr is 3 only after two failed attempts.
		if (ctr > 2)
			return -1;

		int result = -1;

		try {

            OmLogger.logger.info("UDP Provider Play()6");

			// Same schedule as the TCP provider: waits of 2, 3 and 5 s minus the previous
			// request's duration, with stopBalanceRequest checked after each wait. A restart
			// resumes at the 3 s slot, because i++ follows i = 0.
			if (rqst == RequestType.BALANCE) {
				int delay = 0;
				long elapsed = 0;
				for (int i = 0; i < 3; i++) {
					Transport_Type.balanceThreadRunning = 1;

					// wait 2, 3 and 5 seconds before the successive balance requests
					switch (i) {
					case 0:
						delay = 2;
						break;
					case 1:
						delay = 3;
						break;
					case 2:
						delay = 5;
						break;
					}
					Thread.sleep(Math.abs((delay * 1000) - elapsed));
					if (IncomingInformation.stopBalanceRequest)
						break;
					timeBalanceStart = System.currentTimeMillis();
					// The balance request goes to the provider's own ip and port, not to an
					// address from the reply.
					result = startProcess(identifier, ip, port);
					timeBalanceEnd = System.currentTimeMillis();
					elapsed = timeBalanceEnd - timeBalanceStart;
					if (Transport_Type.balanceSlotRestart == 1) {
						Transport_Type.balanceSlotRestart = 0;
						elapsed = 0;
						i = 0;
					}
				}

			} else if (rqst == RequestType.PROV) {

				result = startProcess(identifier, ip, port);
			} else {
                SettingsTunnel.setProviderDuplexDetails(ipList.toString(), (int)identifier, portList.toString(), counter);
                Message.obtain(MainActivity.handler_, 12).sendToTarget();
                return 1;
            }


		} catch (Exception e) {
			OmLogger.logger
					.error("ng : Provisioning init exception:" + Log.getStackTraceString(e));
		}

		// Clears the running flag and any pending restart however the balance passes ended.
		if (rqst == RequestType.BALANCE) {
			Transport_Type.balanceThreadRunning = 0;
			if (Transport_Type.balanceSlotRestart == 1) {
				Transport_Type.balanceSlotRestart = 0;
			}
		}

		return result;

	}

	/**
	 * Up to three tries, each with a new socket that is closed after it. Returns 1 on the first reply
	 * and -1 after three failures.
	 */
	public int startProcess(long identifier, String ipPacket, int signalPort) {

		int tries = 0;
		// Wrapped once before the retry loop, so retries resend the same bytes; info itself stays
		// unwrapped, so each call sends one 14-byte header.
		byte[] info = createFreeAdditionalData(this.info, action, identifier);
		while (tries < 3) {

			try {

				byte[] receive = new byte[4096];

				// The answer is read on the same socket that sent the request, so it has to come
				// back to this socket's local port.
				recvSocket = new DatagramSocket();

				sendPacket = new DatagramPacket(info, info.length,
						InetAddress.getByName(ipPacket), signalPort);
				recvSocket.send(sendPacket);
				recvSocket.setSoTimeout(udpTimeout);
				DatagramPacket receivePacket = new DatagramPacket(receive, receive.length);
				recvSocket.receive(receivePacket);
				int totbytesread = receivePacket.getLength();

				OmLogger.logger.info("Packet Length received =  " + totbytesread);
				if (totbytesread < 0) {
					OmLogger.logger.error("Error 2");
				}

				// Balance answers pass through BalanceProxy.getProxyPacket() only when balSipFlag
				// is clear and BalProxyFlag is set; otherwise the raw datagram bytes are used.
				if (rqst == RequestType.BALANCE) {
					if (IncomingInformation.balSipFlag) {
						incInfo.processBalanceInformation(
								receivePacket.getData(), totbytesread);
					} else if (IncomingInformation.BalProxyFlag) {
						byte[] proxyPacket = BalanceProxy
								.getProxyPacket(receivePacket.getData(),
										totbytesread);
						incInfo.processBalanceInformation(proxyPacket, proxyPacket.length);
					} else {
						incInfo.processBalanceInformation(
								receivePacket.getData(), totbytesread);
					}
				} else {
					// When ignoreMoreReq is set the answer is dropped, yet the try still counts as
					// a success.
					if (!IncomingInformation.ignoreMoreReq) {
						OmLogger.logger.info("tcp once success 2");
						Transport_Type.showInit = false;
						incInfo.processInformation(receivePacket.getData(), totbytesread, true);
					}
				}

				// Any handled reply ends the retries with 1.
				return 1;

			} catch (Exception e) {
				OmLogger.logger.error("ng : Exception here" + Log.getStackTraceString(e));
			} finally {
				// Closing in finally gives each try a fresh socket and releases it on success and
				// failure alike.
				if (recvSocket != null)
					recvSocket.close();
			}
			tries++;
		}

		return -1;
	}


	/**
	 * Same header as ProviderTcp: byte 6 is 1, byte 7 is mAction, bytes 8–11 hold the identifier
	 * big-endian, byte 13 is 1 and the rest are zero, followed by mInfo. For action 18 and 5
	 * payload bytes the result is 19 bytes.
	 */
	public byte[] createFreeAdditionalData(byte[] mInfo, int mAction, long identifier) {
		try {
			byte[] heloPacket = new byte[14 + mInfo.length];
			String[] parts = ip.split("\\.");
			for (int i = 0; i < parts.length; ++i) {
				heloPacket[i] = 0;
			}
			heloPacket[4] = 0;
			heloPacket[5] = 0;
			heloPacket[6] = 1;
			heloPacket[7] = (byte) (mAction & 0xFF);
			heloPacket[8] = (byte) ((identifier >> 24) & 0xFF);
			heloPacket[9] = (byte) ((identifier >> 16) & 0xFF);
			heloPacket[10] = (byte) ((identifier >> 8) & 0xFF);
			heloPacket[11] = (byte) ((identifier) & 0xFF);
			heloPacket[12] = 0;
			heloPacket[13] = 1;
			System.arraycopy(mInfo, 0, heloPacket, 14, mInfo.length);
			return heloPacket;
		} catch (Exception e) {
            OmLogger.logger.info("HelloSend "+" : "+" Send exception:" + Log.getStackTraceString(e));
		}
		return null;
	}

}
