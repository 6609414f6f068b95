/*
 * Fetches provisioning details over TCP in two stages and hands them on to the app. play() first
 * gets a short reply from ip:port and allows two attempts. For PROVIDER_BI it sends a framed hello
 * and reads a length-prefixed list of address/port pairs; for other request types it only connects
 * and reads a length-prefixed Base64 body. PROVIDER_BI and PROVIDER_UNI store that reply through
 * SettingsTunnel. PROV and BALANCE take an address, port and identifier from it, which
 * startProcess() uses to send info through FreeProvTcp and read the answer for
 * IncomingInformation. Every outgoing payload gets the 14-byte header built by
 * createFreeAdditionalData().
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.provisioning.ConfigurationConstants.RequestType;
import com.app.rflSmart.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import opt.log.OmLogger;
import opt.utils.Utils;

import org.apache.commons.codec.binary.Base64;
import org.pjsip.pjsua2.SettingsTunnel;

public class ProviderTcp {

	/**
	 * Static, so every instance shares the attempt count; each play() starts it again at 1 and makes
	 * no new attempt once it exceeds 2.
	 */
	public static int ctr = 1;

	/**
	 * First-stage server address; createFreeAdditionalData also splits ip, but only the number of
	 * its parts is used there.
	 */
	String ip;
	int port;

	/**
	 * Milliseconds, used both as the connect timeout and as the read timeout on each socket.
	 */
	int tcpTimeout;
	/**
	 * Payload that startProcess() wraps in the header and sends; the field itself is only assigned
	 * in the constructor.
	 */
	byte[] info;

	/**
	 * Only used to measure how long each balance request took.
	 */
	long timeBalanceStart, timeBalanceEnd;

	IncomingInformation incInfo;
	/**
	 * action goes into header byte 7 of the startProcess() request; ipToSend and portToSend are
	 * where FreeProvTcp sends it, while the answer is read from the address taken from the
	 * first-stage reply.
	 */
	int action, portToSend;
	String ipToSend;

	Socket clientSocket, recvSocket;

	ConfigurationConstants.RequestType rqst;

	/**
	 * 1024-byte first-stage reply buffer; for request types other than PROVIDER_BI it is replaced
	 * by the Base64-decoded array, so the parsing offsets in play() refer to decoded bytes.
	 */
	byte[] message_received;
	InputStream recvPacket;
	InputStream input;
	/**
	 * Only stores its arguments; no socket is opened until play().
	 */
	public ProviderTcp(String ip, int port,
			RequestType rqst, byte[] info, int action, int
			portToSend, String ipToSend) {
		super();
		this.ip = ip;
		this.port = port;
		tcpTimeout = 10000;
		message_received = new byte[1024];
		this.info = info;
		incInfo = new IncomingInformation();
		this.action = action;
		this.rqst = rqst;
		this.portToSend = portToSend;
		this.ipToSend = ipToSend;
	}

	/**
	 * Returns 1 when a PROVIDER_BI or PROVIDER_UNI reply was stored, the last startProcess()
	 * result for PROV and BALANCE, and -1 otherwise, for example when both attempts fail, the
	 * entry count does not fit or parsing throws.
	 */
	public int play() {

		Base64 base = new Base64();

		// Reset here because the counter is static and an earlier call may have left it at 3.
		ctr = 1;
		while (ctr <= 2) {

			// PROVIDER_BI is the only type that sends anything in the first stage; when its
			// attempt succeeds, the break below leaves the while loop, so the generic block
			// further down never runs for it.
			if (rqst == RequestType.PROVIDER_BI) {

				try {

					clientSocket = new Socket();
					OmLogger.logger.info("AppMode ::[PROVIDER_BI] ProviderTCP IP: " + InetAddress.getByName(ip));
					OmLogger.logger.info("AppMode ::[PROVIDER_BI] ProviderTCP Port: " + port);
					clientSocket.connect(new InetSocketAddress(InetAddress
							.getByName(ip), port), tcpTimeout);

					clientSocket.setSoTimeout(tcpTimeout);

					OmLogger.logger.info("Connected now at " + port);

					OutputStream output =clientSocket.getOutputStream();
					input =clientSocket.getInputStream();

					int length = 0;

					byte[] tempBuffer = new byte[1024];

					// The payload length and each payload byte both come from
					// MainActivity.getPort(0, 200).
					length = MainActivity.getPort(0, 200);

					for (int i = 0; i <length; ++i)
						tempBuffer[i] = (byte) MainActivity.getPort(0, 200);

					// Action 9 and identifier 0 go into the header; with L payload bytes
					// packetInfo is 14 + L bytes long.
					byte[] packetInfo = createFreeAdditionalData(Arrays.copyOfRange(tempBuffer, 0, length), 9,0);

					int size = 4096;

					byte[] packetSend = new byte[size];

					// Two-byte big-endian length prefix: a 300-byte packetInfo is sent as 0x01,
					// 0x2C followed by the 300 bytes, so only packetInfo.length + 2 bytes of the
					// 4096-byte array are written.
					packetSend[0] = (byte) ((packetInfo.length >> 8) & 0xff);
					packetSend[1] = (byte) (packetInfo.length & 0xff);

					System.arraycopy(packetInfo, 0, packetSend, 2, packetInfo.length);

					output.write(packetSend, 0, (packetInfo.length + 2));
					output.flush();

					// length
					int msg_len = 0;
					int t, totbytesread = 0;
					int byteRead = 0;

					// Reads the reply's two-byte big-endian length. read() returns -1 at end of
					// stream, and the mask turns that into 255, so a connection closed before any
					// length byte gives 65280 | 255 = 65535, which fails the size check below.
					t = input.read();
					t = t & 0xff;
					byteRead++;

					msg_len = (t & 0xff) << 8;

					t = input.read();
					t = t & 0xff;
					byteRead++;

					msg_len = msg_len | t & 0xff;

					OmLogger.logger.info("Length of msg ProviderTCP  " + msg_len);

					// Keeps the read loop inside the 1024-byte buffer; the IOException is caught
					// below and counts as a failed attempt.
					if (msg_len > message_received.length) {
						throw new IOException("Message length " + msg_len + " exceeds buffer size " + message_received.length);
					}

					// read() may return fewer bytes than asked. Keep reading until msg_len bytes
					// arrive or the stream ends; an early end counts as a failed attempt.
					do {
						int remaining = msg_len - totbytesread;
						byteRead = input.read(message_received,
								totbytesread, remaining);
						if (byteRead < 0) {
							break;
						}
						totbytesread += byteRead;
					} while (totbytesread < msg_len);

					OmLogger.logger.info("Packet Length received =  " + totbytesread);
					if (totbytesread < msg_len) {
						throw new IOException("Reply ended after " + totbytesread + " of " + msg_len + " bytes");
					}
					// Success leaves the while loop with ctr still at 1 or 2.
					break;

				} catch (Exception e) {
					OmLogger.logger.error("ng : Provisioning init exception:"
							+ Log.getStackTraceString(e));
					// Only this attempt's socket is closed; ctr++ then allows one more attempt
					// before the loop ends.
					if (clientSocket != null) {

						try {
							clientSocket.close();
						} catch (IOException e1) {
							OmLogger.logger
									.error("ng : Provisioning init exception:"
											+ Log.getStackTraceString(e));
						}

					}
					ctr++;
					continue;
				}

			}

			// Reached only for request types other than PROVIDER_BI: nothing is sent, and the
			// length-prefixed reply is read straight after connecting.
			try {

				clientSocket = new Socket();
				OmLogger.logger.info("AppMode :: ProviderTCP IP: " + InetAddress.getByName(ip));
				OmLogger.logger.info("AppMode :: ProviderTCP Port: " + port);
				clientSocket.connect(new InetSocketAddress(InetAddress
						.getByName(ip), port), tcpTimeout);

				clientSocket.setSoTimeout(tcpTimeout);

				OmLogger.logger.info("Connected now at " + port);

				input =clientSocket.getInputStream();

				// length
				int msg_len = 0;
				int t, totbytesread = 0;
				int byteRead = 0;

				t = input.read();
				t = t & 0xff;
				byteRead++;

				msg_len = (t & 0xff) << 8;

				t = input.read();
				t = t & 0xff;
				byteRead++;

				msg_len = msg_len | t & 0xff;

				OmLogger.logger.info("Length of msg Ptcp " + msg_len);

				if (msg_len > message_received.length) {
					throw new IOException("Message length " + msg_len + " exceeds buffer size " + message_received.length);
				}

				do {
					int remaining = msg_len - totbytesread;
					byteRead = input.read(message_received,
							totbytesread, remaining);
					if (byteRead < 0) {
						break;
					}
					totbytesread += byteRead;
				} while (totbytesread < msg_len);

				OmLogger.logger.info("Packet Length received =  " + totbytesread);
				if (totbytesread < msg_len) {
					throw new IOException("Reply ended after " + totbytesread + " of " + msg_len + " bytes");
				}
				// Replaces message_received with the decoded bytes, so the offsets 0, 4 and 6 used
				// below index decoded data, not the raw buffer.
				message_received = base.decode(message_received);

			} catch (Exception e) {
				OmLogger.logger.error("ng : Provisioning init exception:"
						+ Log.getStackTraceString(e));
				if (clientSocket != null) {

					try {
						clientSocket.close();
					} catch (IOException e1) {
						OmLogger.logger
								.error("ng : Provisioning init exception:" + Log.getStackTraceString(e));
					}

				}
				ctr++;
				continue;
			}

			break;

		}

		// The reply is read; the connection is not used again.
		if (clientSocket != null) {
			try {
				clientSocket.close();
			} catch (IOException e) {
				OmLogger.logger.error("ng : Provisioning init exception:" + Log.getStackTraceString(e));
			}
		}

		// Each failed attempt raises ctr, so two failures leave it at 3: the first takes it from 1
		// to 2, the second from 2 to 3, and the loop exits.
		if (ctr > 2)
			return -1;

		int result = -1;

		try {

			String ipPacket = "";
			long identifier = 0;
			int signalPort = 0;

			if (rqst == RequestType.PROVIDER_BI) {

				int pos = 0;
				StringBuilder ipList = new StringBuilder();
				StringBuilder portList = new StringBuilder();

				// Duplex reply layout: one count byte, then count entries of a four-byte IP and a
				// two-byte port, then a four-byte identifier.
				byte counter = message_received[pos];
				pos += 1;

				// The reply needs 1 + 6·count + 4 bytes; for count 3 the entries span bytes 1–18
				// and the identifier bytes 19–22, so 23 = 3·6 + 5. A count byte of 128 or more is
				// negative as a Java byte and is rejected.
				if (counter < 0 || counter * 6 + 5 > message_received.length) {
					OmLogger.logger.error("[PROVIDER-DUPLEX] :: invalid entry count " + counter);
					return -1;
				}

				// i only counts entries in steps of six; pos carries the actual read position.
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

				identifier = Utils.fourByteToLong(message_received, counter * 6 + 1);
				OmLogger.logger.info("[PROVIDER-DUPLEX] :: " + ipList.toString() + " : " + portList.toString());
				// Each list entry is followed by a semicolon; once the settings are stored,
				// message 12 is posted to MainActivity.handler_.
				SettingsTunnel.setProviderDuplexDetails(ipList.toString(), (int)identifier, portList.toString(), counter);
				Message.obtain(MainActivity.handler_, 12).sendToTarget();
				return 1;

			} else {
				// Single-server layout in the decoded reply: IP at bytes 0–3, signalling port at
				// bytes 4–5, identifier at bytes 6–9.
				ipPacket = Utils.fourByteToIp(message_received, 0);
				identifier = Utils.fourByteToLong(message_received, 6);
				signalPort = Utils.twoByteToInt(message_received, 4);

				OmLogger.logger.info("AppMode :: Ip  " + ipPacket + " identifier " + identifier + " signalPort " + signalPort);

				OmLogger.logger.info("AppMode :: Starting application now at " + signalPort);

			}

			// BALANCE sends up to three timed requests; stopBalanceRequest is checked after each
			// wait, and result keeps the last startProcess() value.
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
					// elapsed is the time the previous request took, so each wait ends the delay after
					// the previous request began. Math.abs keeps the argument non-negative.
					Thread.sleep(Math.abs((delay * 1000) - elapsed));
					if (IncomingInformation.stopBalanceRequest)
						break;
					timeBalanceStart = System.currentTimeMillis();
					result = startProcess(identifier, ipPacket, base, signalPort);
					timeBalanceEnd = System.currentTimeMillis();
					// Example: a first request taking 800 ms makes the next wait 3000 − 800 = 2200
					// ms; one taking 7000 ms before the 5 s slot gives a 2000 ms sleep.
					elapsed = timeBalanceEnd - timeBalanceStart;
					// A restart sets i to 0, but the loop's i++ runs next, so the following pass
					// uses the 3 s delay with elapsed 0, and two more requests follow rather than
					// three.
					if (Transport_Type.balanceSlotRestart == 1) {
						Transport_Type.balanceSlotRestart = 0;
						elapsed = 0;
						i = 0;
					}
				}

			} else if (rqst == RequestType.PROV) {
				result = startProcess(identifier, ipPacket, base, signalPort);
			} else if (rqst == RequestType.PROVIDER_UNI) {

				OmLogger.logger.info("AppMode :: setting UpStreamDownStreamSettings");

				// PROVIDER_UNI stores the single server and returns without calling
				// startProcess(), so balanceThreadRunning is not touched.
				SettingsTunnel.setUpstreamDownstreamSettings(ipPacket, signalPort, (int)identifier);
				Message.obtain(MainActivity.handler_, 12).sendToTarget();
				return 1;

			}


		} catch (Exception e) {
			OmLogger.logger
					.error("ng : Provisioning init exception:" + Log.getStackTraceString(e));
		}

		// Clears the running flag and any pending restart whether the balance passes finished,
		// were stopped or threw.
		if (rqst == RequestType.BALANCE) {
			Transport_Type.balanceThreadRunning = 0;
			if (Transport_Type.balanceSlotRestart == 1) {
				Transport_Type.balanceSlotRestart = 0;
			}
		}

		return result;

	}

	/**
	 * Sends info with the identifier through FreeProvTcp and reads the answer on a separate
	 * connection to ipPacket:signalPort. Returns 1 when the answer was handed on, or when
	 * ignoreMoreReq drops it, and -1 on any exception.
	 */
	public int startProcess(long identifier, String ipPacket, Base64 base, int signalPort) {
		byte[] receive = new byte[2048];
		try {

			// info itself stays unwrapped, so each balance pass sends one 14-byte header.
			byte[] info = createFreeAdditionalData(this.info, action,identifier);

			// FreeProvTcp is always given PROV as its type, even when this call serves a BALANCE
			// request.
			FreeProvTcp freeProvTcp = new FreeProvTcp(info, ipToSend, portToSend, RequestType.PROV);

			// The reply connection is opened before freeProvTcp sends the request.
			recvSocket = new Socket();
			recvSocket.connect(new InetSocketAddress(InetAddress
					.getByName(ipPacket), signalPort), tcpTimeout);

			recvPacket =recvSocket.getInputStream();

			freeProvTcp.sendPacket();

			// The read timeout is set only after sending; the connect above already used
			// tcpTimeout as its own limit.
			recvSocket.setSoTimeout(tcpTimeout);

			// length
			int msg_len = 0;
			int t, totbytesread = 0, byteRead = 0;
			// Same two-byte big-endian length as in play(); a length over 2048 throws, and the
			// method returns -1.
			t = recvPacket.read();
			t = t & 0xff;
			byteRead++;

			msg_len = t << 8;
			t = recvPacket.read();
			if (t == -1) {

				OmLogger.logger.error("Error 1");
			}
			t = t & 0xff;
			byteRead++;
			msg_len = msg_len | t;

			if (msg_len > receive.length) {
				throw new IOException("Message length " + msg_len + " exceeds buffer size " + receive.length);
			}

			// If the stream ends early the loop stops, and the bytes read so far, totbytesread,
			// are what gets processed.
			do {
				int length = msg_len - totbytesread;
				byteRead = recvPacket.read(receive, totbytesread,
						length);
				if (byteRead < 0) {
					break;
				}
				totbytesread += byteRead;
			} while (totbytesread < msg_len);

			OmLogger.logger.info("Packet Length received =  " + totbytesread);

			if (totbytesread < 0) {
				OmLogger.logger.error("Error 2");
			}

			// Balance answers go to processBalanceInformation unchanged when balSipFlag is set or
			// neither flag is set, and through BalanceProxy.getProxyPacket() first when only
			// BalProxyFlag is set.
			if (rqst == RequestType.BALANCE) {
				if (IncomingInformation.balSipFlag) {
					incInfo.processBalanceInformation(receive, totbytesread);
					return 1;
				} else if (IncomingInformation.BalProxyFlag) {
					byte[] proxyPacket = BalanceProxy.getProxyPacket(receive, totbytesread);
					incInfo.processBalanceInformation(proxyPacket, proxyPacket.length);
					return 1;
				}
				incInfo.processBalanceInformation(receive, totbytesread);
				return 1;
			}

			// When ignoreMoreReq is set the answer is dropped, but the method still returns 1.
			if (!IncomingInformation.ignoreMoreReq) {
				OmLogger.logger.info("tcp once success 2");
				Transport_Type.showInit = false;
				incInfo.processInformation(receive, totbytesread, true);
			}

		} catch (Exception e) {
			OmLogger.logger.error("ng : Exception here" + Log.getStackTraceString(e));
			return -1;
		} finally {
			// Closes the answer connection on every path, including the early returns above.
			if (recvSocket != null) {
				try {
					recvSocket.close();
				} catch (IOException e) {
					OmLogger.logger.error("ng : Exception here" + Log.getStackTraceString(e));
				}
			}
		}

		return 1;
	}


	/**
	 * Header layout: bytes 0–5 are 0, byte 6 is 1, byte 7 is the low byte of mAction, bytes 8–11
	 * hold the identifier big-endian, byte 12 is 0 and byte 13 is 1, followed by mInfo. For action
	 * 9, identifier 0x01020304 and 10 payload bytes, the result is 24 bytes with bytes 7–11 = 9,
	 * 1, 2, 3, 4.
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
			// An exception, such as one from a null mInfo, is logged and null is returned; in
			// play() that null then fails the attempt at packetInfo.length.
			OmLogger.logger.info("HelloSend "+" : "+" Send exception:" + Log.getStackTraceString(e));
		}
		return null;
	}


}
