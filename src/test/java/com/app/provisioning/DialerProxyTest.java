/*
 * Checks how DialerProxy carries UDP datagrams to a RemoteProxyServer for each protocol. The test
 * sends from app to the proxy's receiver port, and the server passes the payload on to dest, the
 * address held in signal_proxy_ip and signal_proxy_port. Receiver-thread statics and stored HTTP
 * framing are shared state, so setUp resets them. Some tests change them mid-run to show one
 * datagram dropped with a log line and the next one passed. OmLogger output is captured so those
 * drops can be awaited.
 */
package com.app.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.app.rflSmart.MainActivity;
import com.app.stubs.RemoteProxyServer;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import opt.log.OmLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pseudoSsl.PseudoSslWrapUnWrap;

@RunWith(RobolectricTestRunner.class)
public class DialerProxyTest {
	/**
	 * The HTTP framing values in the form the shared preferences store them. httpServer converts
	 * the same constants with hexToString for the server, so both sides frame alike.
	 */
	static final String HEADER = "504f5354202f20485454502f312e310d0a0d0a", START = "3c613e", END = "3c2f613e";
	/**
	 * Collects every info and error line once setUp installs its logger.
	 */
	final BlockingQueue<String> log = new LinkedBlockingQueue<>();
	InetAddress lo;
	DatagramSocket dest, app;
	RemoteProxyServer server;
	DialerProxy proxy;

	@Before
	public void setUp() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// Set before any DialerProxy exists, so its code sees the Robolectric application and its
		// preferences.
		MainActivity.conProv = context;
		MainActivity.sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		lo = InetAddress.getByName("127.0.0.1");
		dest = new DatagramSocket(0, lo);
		// A five-second limit makes a missing datagram fail the test instead of hanging it.
		dest.setSoTimeout(5000);
		app = new DatagramSocket(0, lo);
		DialerProxyLocalReceiverThread.signal_proxy_ip = "127.0.0.1";
		DialerProxyLocalReceiverThread.signal_proxy_port = dest.getLocalPort();
		DialerProxyLocalReceiverThread.signal_proxy_protocol = 17;
		Send_PseudoSsl.sni = "proxy.test";
		// OmLogger.logger is static, so this capture stays in place for every later test until
		// setUp replaces it again.
		OmLogger.setLogger(new OmLogger.Logger() {
			public void info(String msg) {
				log.add(msg);
			}

			public void error(String msg) {
				log.add(msg);
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		if (proxy != null) {
			// Besides the flag, both proxy sockets are closed. A thread blocked reading a socket
			// wakes only when that socket closes.
			proxy.interruptSignal = true;
			proxy.receiverSocket.close();
			((Closeable) proxy.networkSocket).close();
		}
		if (server != null)
			server.stop();
		dest.close();
		app.close();
	}

	/** Starts the stand-in, then the proxy and its receiver thread as the app joins them. */
	void start(RemoteProxyServer s, int protocol) throws Exception {
		server = s.start();
		proxy = new DialerProxy(new DialerProxyConfig(protocol, "127.0.0.1", server.port()));
		new Thread(new DialerProxyLocalReceiverThread(proxy)).start();
	}

	void send(String text) throws Exception {
		// text.length() matches the byte count only for single-byte text, such as the ASCII
		// messages sent here.
		app.send(new DatagramPacket(text.getBytes(), text.length(), lo, proxy.getReceiverLocalPort()));
	}

	String received() throws Exception {
		// 2048 bytes is far more than any test message; a longer datagram would be cut short.
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		dest.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	void forwards(RemoteProxyServer s, int protocol) throws Exception {
		start(s, protocol);
		send("REGISTER sip:proxy.test SIP/2.0");
		assertEquals("REGISTER sip:proxy.test SIP/2.0", received());
	}

	/**
	 * Consumes lines until one contains part and discards the ones that don't. Each poll waits up
	 * to 5 seconds, so the test fails only after 5 seconds with no new line.
	 */
	void awaitLog(String part) throws Exception {
		for (String line; (line = log.poll(5, TimeUnit.SECONDS)) != null;)
			if (line.contains(part))
				return;
		fail("no log line " + part);
	}

	/**
	 * Writes the framing and encode settings the proxy reads. An empty end delimiter leaves them
	 * incomplete, which dropsWithoutHttpDelimiters relies on.
	 */
	void storeHttp(int encode, String end) {
		MainActivity.sharedpreferences.edit().putString("storeHttpHeader", HEADER).putString("storeStartDelim", START)
				.putString("storeEndDelim", end).putInt(MainActivity.SignalEncodeStore, encode).commit();
	}

	RemoteProxyServer httpServer(int protocol, int encode) throws Exception {
		return new RemoteProxyServer(protocol).http(IncomingInformation.hexToString(HEADER),
				IncomingInformation.hexToString(START), IncomingInformation.hexToString(END), encode);
	}

	@Test
	public void lengthPrefixed() throws Exception {
		forwards(new RemoteProxyServer(2), 2);
	}

	@Test
	public void http() throws Exception {
		storeHttp(0, END);
		forwards(httpServer(4, 0), 4);
	}

	@Test
	public void httpBase64() throws Exception {
		// The encode value must agree: 1 is stored for the proxy and 1 is also given to the
		// server.
		storeHttp(1, END);
		forwards(httpServer(5, 1), 5);
	}

	/** The remote proxy comes up a second after the proxy begins to connect. */
	@Test
	public void pseudoSsl() throws Exception {
		// Opening and closing a ServerSocket yields a free port. The proxy is told this port
		// before anything listens on it.
		server = new RemoteProxyServer(6);
		try (ServerSocket free = new ServerSocket(0, 1, lo)) {
			server.listenPort = free.getLocalPort();
		}
		ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);
		// Two pool threads let the delayed start and the DialerProxy constructor run side by side.
		// The test passes only if the constructor keeps trying until the server comes up a second
		// later, within the ten-second get.
		pool.schedule(server::start, 1, TimeUnit.SECONDS);
		proxy = pool.submit(() -> new DialerProxy(new DialerProxyConfig(6, "127.0.0.1", server.listenPort))).get(10, TimeUnit.SECONDS);
		pool.shutdown();
		new Thread(new DialerProxyLocalReceiverThread(proxy)).start();
		send("REGISTER");
		assertEquals("REGISTER", received());
	}

	/** Any other protocol connects by plain TCP; the receiver thread writes nothing on it. */
	@Test
	public void plainConnection() throws Exception {
		start(new RemoteProxyServer(1), 1);
		assertTrue(((Socket) proxy.networkSocket).isConnected());
		send("REGISTER");
		awaitLog("Protocol not found");
		// A receive timeout is the expected outcome here, so fail runs only if something was
		// forwarded.
		dest.setSoTimeout(500);
		try {
			fail("forwarded " + received());
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void dropsWithoutForwardIp() throws Exception {
		start(new RemoteProxyServer(2), 2);
		// Clearing the static while the proxy runs shows it is read for each datagram. The first
		// is dropped and logged, and the second passes once the IP is back.
		DialerProxyLocalReceiverThread.signal_proxy_ip = null;
		send("first");
		awaitLog("Forward IP not received yet");
		DialerProxyLocalReceiverThread.signal_proxy_ip = "127.0.0.1";
		send("second");
		assertEquals("second", received());
	}

	@Test
	public void dropsWithoutHttpDelimiters() throws Exception {
		storeHttp(0, "");
		start(httpServer(4, 0), 4);
		send("first");
		awaitLog("Forward Headers not received yet");
		storeHttp(0, END);
		send("second");
		assertEquals("second", received());
	}

	@Test
	public void dropsBeforePseudoSslHandshake() throws Exception {
		start(new RemoteProxyServer(6), 6);
		// A new client-side PseudoSslWrapUnWrap starts in state NONE, so isHandShakingDone is
		// false and the proxy drops the datagram. Putting the handshaken one back lets the next
		// datagram through.
		PseudoSslWrapUnWrap handshaken = proxy.sslWrapUnWrap;
		proxy.sslWrapUnWrap = new PseudoSslWrapUnWrap(false);
		send("first");
		awaitLog("Handshake not complete yet");
		proxy.sslWrapUnWrap = handshaken;
		send("second");
		assertEquals("second", received());
	}

	/** A server reply that is no pseudo-SSL record, then a refused connect, give -1. */
	@Test
	public void senderSocketFails() throws Exception {
		// Every connection gets an HTTP error line. Its first byte is 'H' (72), not record type 22
		// or 23, so setPseudoSslMsg rejects it.
		ServerSocket bad = new ServerSocket(0, 2, lo);
		bad.setSoTimeout(5000);
		new Thread(() -> {
			try {
				for (;;)
					bad.accept().getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
			} catch (Exception closed) {
			}
		}).start();
		proxy = new DialerProxy(new DialerProxyConfig(6, "127.0.0.1", bad.getLocalPort()));
		assertEquals(-1, proxy.createSenderSocket());
		bad.close();
		// Binding and then closing leaves a port with no listener, so the plain TCP connect for
		// protocol 1 is refused.
		ServerSocket closed = new ServerSocket(0, 1, lo);
		closed.close();
		// Replacing dialerProxyConfig reuses the same proxy for a second kind of failure.
		proxy.dialerProxyConfig = new DialerProxyConfig(1, "127.0.0.1", closed.getLocalPort());
		assertEquals(-1, proxy.createSenderSocket());
	}
}
