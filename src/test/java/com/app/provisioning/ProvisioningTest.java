/*
 * Drives the provisioning client against ProvisioningServer over loopback. It covers provisioning
 * at app start and through Transport_Type.startProvisioning, results landing in statics and shared
 * preferences, the balance request and its stop, provider tunnel lists, IMEI generation, and how
 * ProviderTcp and ProviderUDP fail. The code under test keeps many static flags and counters, so
 * setUp resets each one the tests read, starts the server and points the preferences at it.
 * Several tests wait until MainActivity.handler_ holds a message with what 12 before checking
 * results.
 */
package com.app.provisioning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.provisioning.ConfigurationConstants.RequestType;
import com.app.rflSmart.CallUtils;
import com.app.rflSmart.MainActivity;
import com.app.rflSmart.R;
import com.app.stubs.ProvisioningServer;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own server and field
	 * changes on it do not carry over.
	 */
	ProvisioningServer server = new ProvisioningServer(0, 0);

	@Before
	public void setUp() throws Exception {
		MainActivity.sharedpreferences = app.getSharedPreferences("MyPrefs", 0);
		MainActivity.mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Messages posted here stay queued until the main looper is idled, so await can see them
		// through hasMessages.
		MainActivity.handler_ = new Handler(Looper.getMainLooper());
		MainActivity.ip = null;
		// Both counters start at 1 in every test; the failure tests check how far a failed play
		// moves ProviderTcp.ctr.
		ProviderTcp.ctr = ProviderUDP.ctr = 1;
		IncomingInformation.stopBalanceRequest = IncomingInformation.balSipFlag = IncomingInformation.BalProxyFlag = false;
		IncomingInformation.ignoreMoreReq = IncomingInformation.isBsEnabled = CallUtils.flagStopProv = false;
		Transport_Type.balanceThreadRunning = Transport_Type.balanceSlotRestart = 0;
		Transport_Type.showInit = true;
		Transport_Type.provInfo = null;
		SettingsTunnel.duplexIpList = null;
		// Clears balance text left behind by an earlier test.
		MainActivity.showBalance("");
		server.start();
		// TCP is the default transport; a test calls use again to switch.
		use("tcp");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Points the default preferences at the server's two ports with the chosen transport. commit
	 * makes them visible to a provisioning run started right afterwards.
	 */
	void use(String transport) {
		MainActivity.mPrefs.edit().putString("prov_server_ip", "127.0.0.1").putString("prov_transport", transport)
				.putString("prov_server_port", "" + server.getPort())
				.putString("prov_request_port", "" + server.getRequestPort()).commit();
	}

	/**
	 * Polls every 50 ms and fails after 15 seconds. It never idles the looper, so a condition that
	 * depends on posted UI work must idle inside its supplier, as balanceShownOnce does.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Constructing ProvisioningInformation sets SettingsTunnel.imei, and a null phoneImei makes it
	 * generate one.
	 */
	void provisioningInformation(String phoneImei) {
		new ProvisioningInformation(app, "dev", new StringBuffer("display"), phoneImei, "02:00:00:00:00:00");
	}

	@Test
	public void provOverTcpFromAppStartAppliesSettings() throws Exception {
		// Sets each optional field the server can send, so the asserts below can find each value
		// in its static or preference.
		server.sipPort = 5080;
		server.encode = 1;
		server.httpHeader = "POST /s HTTP/1.1\r\n\r\n";
		server.startDelim = "<b>";
		server.endDelim = "</b>";
		server.sni = "sip.test";
		server.balProxy = server.bsEnabled = true;
		// setUp made TCP the transport, so app start provisions over TCP.
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> MainActivity.handler_.hasMessages(12));
		assertEquals("127.0.0.1:5080", MainActivity.ip + ":" + MainActivity.port);
		assertEquals("127.0.0.1:5080:17", DialerProxyLocalReceiverThread.signal_proxy_ip + ":"
				+ DialerProxyLocalReceiverThread.signal_proxy_port + ":" + DialerProxyLocalReceiverThread.signal_proxy_protocol);
		SharedPreferences p = MainActivity.sharedpreferences;
		// The framing values are stored in encoded form; hexToString turns them back so they can
		// be compared with what the server sent.
		assertEquals(server.httpHeader, IncomingInformation.hexToString(p.getString("storeHttpHeader", "")));
		assertEquals("<b>", IncomingInformation.hexToString(p.getString("storeStartDelim", "")));
		assertEquals("</b>", IncomingInformation.hexToString(p.getString("storeEndDelim", "")));
		assertEquals(1, p.getInt(MainActivity.SignalEncodeStore, -1));
		assertEquals("sip.test", Send_PseudoSsl.getSni());
		assertTrue(IncomingInformation.BalProxyFlag && IncomingInformation.isBsEnabled && IncomingInformation.ignoreMoreReq);
		assertFalse(IncomingInformation.balSipFlag || Transport_Type.showInit);
		assertNotNull(Transport_Type.provInfo);
	}

	/**
	 * Reads one frame: an unsigned 16-bit big-endian length, then that many bytes. For example, 00
	 * 0C followed by 12 bytes gives a 12-byte array.
	 */
	static byte[] frame(Socket remote) throws Exception {
		DataInputStream in = new DataInputStream(remote.getInputStream());
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
		return frame;
	}

	/**
	 * Sends to whatever MainActivity.ip and MainActivity.port hold after provisioning. The test
	 * then expects the payload to arrive framed at its own remote socket.
	 */
	static void sendToSipDestination(String text) throws Exception {
		try (DatagramSocket sip = new DatagramSocket()) {
			sip.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName(MainActivity.ip), MainActivity.port));
		}
	}

	@Test
	public void provOverUdpStartsDialerProxyAndSettingsAgainRestartsIt() throws Exception {
		// Acts as the remote proxy. The server gives the app protocol 2 and this port, so the
		// dialer proxy connects here.
		ServerSocket remote = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		remote.setSoTimeout(10000);
		server.proxyProtocol = 2;
		server.proxyPort = remote.getLocalPort();
		server.sipPort = 5090;
		use("udp");
		provisioningInformation("35000");
		Transport_Type.startProvisioning();
		await(() -> MainActivity.handler_.hasMessages(12));
		assertEquals("127.0.0.1", MainActivity.ip);
		Socket first = remote.accept();
		first.setSoTimeout(10000);
		sendToSipDestination("REGISTER");
		byte[] frame = frame(first);
		assertEquals("127.0.0.1:5090", opt.utils.Utils.fourByteToIp(frame, 0) + ":" + opt.utils.Utils.twoByteToInt(frame, 4));
		assertEquals("REGISTER", new String(frame, 8, frame.length - 8));

		// setSettingsAgain closes the first connection, which reads as end of stream (-1), and the
		// proxy connects again, accepted below as second.
		Transport_Type.provInfo.setSettingsAgain(Transport_Type.provInfo);
		assertEquals(-1, first.getInputStream().read());
		Socket second = remote.accept();
		second.setSoTimeout(10000);
		sendToSipDestination("INVITE");
		frame = frame(second);
		assertEquals("INVITE", new String(frame, 8, frame.length - 8));
		remote.close();
	}

	/** The balance reaches the menu once; a later change is not fetched, as the request stops. */
	void balanceShownOnce() throws Exception {
		// Set before the activity is built. The app-start tests above leave it false and wait for
		// provisioning instead.
		CallUtils.flagStopProv = true;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Read before the request, so the balance is keyed under the identifier this request will
		// get, as providerRequestsFromAppStart also relies on.
		long id = server.nextIdentifier;
		server.balances.put(id, "12.50 EUR");
		Transport_Type.requestBalance();
		TextView shown = activity.findViewById(R.id.action_reg_status);
		// Idles inside the condition because the status text is updated through the main looper.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return shown.getText().toString().endsWith("  12.50 EUR");
		});
		// Changing the balance after it is shown tests that nothing fetches it again. After
		// balanceThreadRunning drops to 0, the old text remains and stopBalanceRequest is set.
		server.balances.put(id, "0.00 EUR");
		await(() -> Transport_Type.balanceThreadRunning == 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.getText().toString().endsWith("  12.50 EUR"));
		assertTrue(IncomingInformation.stopBalanceRequest);
	}

	@Test
	public void balanceOverTcp() throws Exception {
		balanceShownOnce();
	}

	@Test
	public void balanceOverUdpThroughBalanceProxy() throws Exception {
		// Sets the client flag and the server's balProxy, so both sides use the balance proxy over
		// UDP.
		IncomingInformation.BalProxyFlag = server.balProxy = true;
		use("udp");
		balanceShownOnce();
	}

	@Test
	public void balanceRequestWhileOneRunsRestartsItsSlots() {
		// Runs with a balance thread marked as running and the stop flag set. The asserts show
		// that requestBalance only raised balanceSlotRestart from 0 to 1.
		Transport_Type.balanceThreadRunning = 1;
		IncomingInformation.stopBalanceRequest = true;
		Transport_Type.requestBalance();
		assertEquals(1, Transport_Type.balanceSlotRestart);
		// no second request began: a new one clears the stop
		assertTrue(IncomingInformation.stopBalanceRequest);
	}

	@Test
	public void providerRequestsFromAppStart() throws Exception {
		// Two tunnels given as ip:port. The PROVIDER_BI results below list them as
		// semicolon-terminated address and port strings.
		server.tunnels.add("127.0.0.2:5062");
		server.tunnels.add("127.0.0.3:5063");
		long id = server.nextIdentifier;
		// With PROVIDER_UNI as the request type, app start fills the upstream fields: the server's
		// address, the identifier handed out, and a port.
		MainActivity.mPrefs.edit().putString("prov_request", "PROVIDER_UNI").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> MainActivity.handler_.hasMessages(12));
		assertEquals("127.0.0.1", SettingsTunnel.upstreamIp);
		assertEquals(id, SettingsTunnel.upstreamIdentifier);
		assertTrue(SettingsTunnel.upstreamPort > 0);
		MainActivity.mPrefs.edit().putString("prov_request", "PROVIDER_BI").commit();
		// Each pass takes the next identifier, so id rises by one per transport.
		for (String transport : new String[] { "tcp", "udp" }) {
			use(transport);
			// Cleared so the await waits for this pass's list, not the one from the previous pass.
			SettingsTunnel.duplexIpList = null;
			Transport_Type.startProvisioning();
			await(() -> SettingsTunnel.duplexIpList != null);
			assertEquals("127.0.0.2;127.0.0.3;", SettingsTunnel.duplexIpList);
			assertEquals("5062;5063;", SettingsTunnel.duplexPortList);
			assertEquals(++id, SettingsTunnel.duplexIdentifier);
			assertEquals(2, SettingsTunnel.duplexCount);
		}
	}

	@Test
	public void generatedImeiStoredOnceAndReused() {
		provisioningInformation(null);
		String imei = SettingsTunnel.imei;
		// The generated form is Android followed by 16 letters or digits, and it is also stored
		// under MainActivity.imei.
		assertTrue(imei, imei.matches("Android[A-Za-z0-9]{16}"));
		assertEquals(imei, MainActivity.sharedpreferences.getString(MainActivity.imei, ""));
		// A second null construction reuses the stored value; an IMEI that is given is used as it
		// is.
		provisioningInformation(null);
		assertEquals(imei, SettingsTunnel.imei);
		provisioningInformation("35000");
		assertEquals("35000", SettingsTunnel.imei);
	}

	@Test
	public void badDuplexRepliesGiveMinusOne() throws Exception {
		// 128 entries: the count byte reads negative.
		for (int i = 0; i < 128; i++)
			server.tunnels.add("127.0.0.2:" + (5000 + i));
		// Both transports reject the negative count with -1.
		assertEquals(-1, new ProviderUDP("127.0.0.1", server.getPort(), RequestType.PROVIDER_BI, null, 0).play());
		assertEquals(-1, new ProviderTcp("127.0.0.1", server.getPort(), RequestType.PROVIDER_BI, null, 0, 0, null).play());
		// TCP's counter stays at 1, so this rejection led to no further attempt.
		assertEquals(1, ProviderTcp.ctr);
		// 171 entries: 1031 bytes, over the 1024-byte buffer; both attempts fail.
		for (int i = 128; i < 171; i++)
			server.tunnels.add("127.0.0.2:" + (5000 + i));
		// This time ctr goes from 1 to 3, one step for each failed attempt.
		assertEquals(-1, new ProviderTcp("127.0.0.1", server.getPort(), RequestType.PROVIDER_BI, null, 0, 0, null).play());
		assertEquals(3, ProviderTcp.ctr);
		// No rejected reply leaves a tunnel list behind.
		assertNull(SettingsTunnel.duplexIpList);
	}

	@Test
	public void noServerGivesMinusOneAfterTwoAttemptsAndALaterPlayTriesAgain() throws Exception {
		try (Socket bound = new Socket(); DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// bound and not listening: connections are refused, and no one else takes the port
			bound.bind(new InetSocketAddress("127.0.0.1", 0));
			// The bound port is given twice, as request port and reply port, so every connect is
			// refused.
			assertEquals(-1, new ProviderTcp("127.0.0.1", bound.getLocalPort(), RequestType.PROV, new byte[1], 1,
					bound.getLocalPort(), "127.0.0.1").play());
			ProviderUDP udp = new ProviderUDP("127.0.0.1", silent.getLocalPort(), RequestType.PROV, new byte[1], 1);
			// A 100 ms timeout keeps the silent UDP socket from slowing the test.
			udp.udpTimeout = 100;
			assertEquals(-1, udp.play());
		}
		// Two refused TCP attempts moved ctr from 1 to 3.
		assertEquals(3, ProviderTcp.ctr);
		// A failed PROV run leaves provInfo unset.
		assertNull(Transport_Type.provInfo);
		// A working server right afterwards still gives 1, so a failed play does not block the
		// next one.
		assertEquals(1, new ProviderTcp("127.0.0.1", server.getPort(), RequestType.PROVIDER_BI, null, 0, 0, null).play());
		assertEquals(1, new ProviderUDP("127.0.0.1", server.getPort(), RequestType.PROVIDER_BI, null, 0).play());
	}

	/** Each balance pass sends the request behind one header; the UDP tries close their sockets. */
	@Test
	public void repeatedRequestsSendOneHeader() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket udpServer = new DatagramSocket(0, local); ServerSocket tcpServer = new ServerSocket(0, 5, local)) {
			udpServer.setSoTimeout(5000);
			tcpServer.setSoTimeout(5000);
			// The constructors get port 0 because startProcess receives the real address on each
			// call.
			ProviderUDP udp = new ProviderUDP("127.0.0.1", 0, RequestType.BALANCE, new byte[3], 2);
			udp.udpTimeout = 100;
			ProviderTcp tcp = new ProviderTcp("127.0.0.1", 0, RequestType.BALANCE, new byte[3], 2, tcpServer.getLocalPort(), "127.0.0.1");
			tcp.tcpTimeout = 100;
			for (int pass = 0; pass < 2; pass++) {
				// The UDP side never gets a reply and returns -1. Its receive socket is closed,
				// and three 17-byte datagrams arrive, one per try.
				assertEquals(-1, udp.startProcess(7, "127.0.0.1", udpServer.getLocalPort()));
				assertTrue(udp.recvSocket.isClosed());
				for (int tries = 0; tries < 3; tries++) {
					DatagramPacket request = new DatagramPacket(new byte[64], 64);
					udpServer.receive(request);
					assertEquals(17, request.getLength());
				}
				assertEquals(-1, tcp.startProcess(7, "127.0.0.1", null, tcpServer.getLocalPort()));
				// the reply connection, then the request
				tcpServer.accept().close();
				// The same 17 bytes on both transports and on both passes show that a repeated
				// request does not gain an extra header.
				assertEquals(17, frame(tcpServer.accept()).length);
			}
		}
	}
}
