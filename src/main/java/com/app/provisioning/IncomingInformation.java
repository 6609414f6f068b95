package com.app.provisioning;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.app.rflSmart.MainActivity;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import opt.log.OmLogger;
import opt.utils.Utils;

/**
 * Applies the provisioning server's replies; every number is big-endian.
 *
 * Provisioning reply (PROV), after the 2-byte length on TCP, the whole datagram on UDP:
 * 0–3 SIP server IP and 4–5 its port: the SIP destination, and the routing header's destination
 * (signal_proxy_ip, signal_proxy_port); 6 the routing header's protocol (signal_proxy_protocol);
 * 7 the network protocol: 0 sends SIP straight to the SIP server, any other value through the
 * dialer proxy, framed as DialerProxy picks; 8–11 the dialer proxy's IP and 12–13 its port;
 * 14 the encode value; 15 flags: 1 balSipFlag, 2 BalProxyFlag, 4 isBsEnabled; then four strings,
 * each a 2-byte length and its bytes: the HTTP header, the start delimiter and the end delimiter
 * as hex strings (stored as they come), and the server name of the pseudo-SSL hello.
 *
 * Balance reply: the balance as UTF-8 text; when BalProxyFlag is set, behind the 8-byte routing
 * header of DialerProxyLocalReceiverThread.addDialerProxyHeader.
 */
public class IncomingInformation {

	public static boolean stopBalanceRequest, balSipFlag, BalProxyFlag, ignoreMoreReq, isBsEnabled;

	/** The dialer proxy that the last applied reply started, ended when settings are applied again. */
	private static DialerProxy dialerProxy;

	/** The reply applied last, kept for setSettingsAgain. */
	byte[] data;

	/** "48 54" gives "HT": each hex pair is one character. */
	public static String hexToString(String hex) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2)
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return text.toString();
	}

	/**
	 * firstTime is false when kept settings are applied again: the caller then registers, so
	 * message 12 is not sent.
	 */
	public void processInformation(byte[] data, int length, boolean firstTime) {
		this.data = Arrays.copyOf(data, length);
		String sipIp = Utils.fourByteToIp(data, 0);
		int sipPort = Utils.twoByteToInt(data, 4);
		int signalProtocol = data[6] & 0xff;
		int networkProtocol = data[7] & 0xff;
		String proxyIp = Utils.fourByteToIp(data, 8);
		int proxyPort = Utils.twoByteToInt(data, 12);
		int encode = data[14] & 0xff;
		int flags = data[15] & 0xff;
		ByteBuffer reply = ByteBuffer.wrap(data, 16, length - 16);
		String httpHeader = readString(reply), startDelim = readString(reply), endDelim = readString(reply);
		String sni = readString(reply);

		SharedPreferences.Editor editor = MainActivity.sharedpreferences.edit();
		editor.putString("storeHttpHeader", httpHeader);
		editor.putString("storeStartDelim", startDelim);
		editor.putString("storeEndDelim", endDelim);
		editor.putInt(MainActivity.SignalEncodeStore, encode);
		editor.commit();

		balSipFlag = (flags & 1) != 0;
		BalProxyFlag = (flags & 2) != 0;
		isBsEnabled = (flags & 4) != 0;
		DialerProxyLocalReceiverThread.signal_proxy_ip = sipIp;
		DialerProxyLocalReceiverThread.signal_proxy_port = sipPort;
		DialerProxyLocalReceiverThread.signal_proxy_protocol = signalProtocol;
		Send_PseudoSsl.sni = sni;
		OmLogger.logger.info("[PROVISIONING] :: SIP " + sipIp + ":" + sipPort + " network protocol " + networkProtocol
				+ " proxy " + proxyIp + ":" + proxyPort);

		endDialerProxy();
		if (networkProtocol == 0) {
			MainActivity.ip = sipIp;
			MainActivity.port = sipPort;
		} else {
			dialerProxy = new DialerProxy(new DialerProxyConfig(networkProtocol, proxyIp, proxyPort));
			new Thread(new DialerProxyLocalReceiverThread(dialerProxy)).start();
			MainActivity.ip = "127.0.0.1";
			MainActivity.port = dialerProxy.getReceiverLocalPort();
		}

		ignoreMoreReq = true;
		Transport_Type.provInfo = this;
		if (firstTime)
			Message.obtain(MainActivity.handler_, 12).sendToTarget();
	}

	private static String readString(ByteBuffer reply) {
		byte[] text = new byte[reply.getShort() & 0xffff];
		reply.get(text);
		return new String(text, StandardCharsets.ISO_8859_1);
	}

	/** Stops the receiver thread and closes both sockets of the running dialer proxy. */
	private static void endDialerProxy() {
		if (dialerProxy == null)
			return;
		dialerProxy.interruptSignal = true;
		try {
			if (dialerProxy.receiverSocket != null)
				dialerProxy.receiverSocket.close();
			if (dialerProxy.networkSocket != null)
				((Socket) dialerProxy.networkSocket).close();
		} catch (Exception e) {
			OmLogger.logger.error("[DIALER-PROXY] : close: " + Log.getStackTraceString(e));
		}
		dialerProxy = null;
	}

	public void setSettingsAgain(IncomingInformation info) {
		processInformation(info.data, info.data.length, false);
	}

	public void processBalanceInformation(byte[] data, int length) {
		String balance = new String(data, 0, length, StandardCharsets.UTF_8);
		OmLogger.logger.info("[BALANCE] :: " + balance);
		stopBalanceRequest = true;
		MainActivity.showBalance(balance);
	}
}
